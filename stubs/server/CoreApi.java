/*
 * Part of the stand-in for the app's server: the login that the app's start sends.
 */
package server;

import org.json.JSONObject;

public class CoreApi {

    public static void register(StubServer server) {
        final Store store = server.store;
        // /Login?account=&password=&key=md5(account+password)
        server.on("/Login", request -> {
            String account = request.get("account", "");
            String password = request.get("password", "");
            if (!Store.md5(account + password).equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            synchronized (store) {
                JSONObject user = store.userByAccount(account);
                if (user == null || !user.getString("Password").equals(password)) {
                    return StubServer.Reply.json(Store.reply(201, "账号或密码错误"));
                }
                JSONObject data = new JSONObject();
                data.put("Id", user.getInt("Id"));
                data.put("Name", user.getString("Name"));
                data.put("ImgUrl", store.url(user.getString("ImgUrl")));
                data.put("isVip", user.getInt("Vip"));
                data.put("Comment", user.getInt("Comment"));
                data.put("Barrage", user.getInt("Barrage"));
                data.put("VTime", user.getInt("VTime"));
                data.put("Mail", user.getString("Mail"));
                data.put("Token", store.newToken(user));
                return StubServer.Reply.json(Store.reply(200, data));
            }
        });
    }
}
