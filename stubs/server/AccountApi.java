/*
 * Part of the stand-in for the app's server: the endpoints of the account and user screens (login, register, profile, report, VIP, download, favourites).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountApi {

    /** E-mail codes the server would have mailed, by address (the stub sends no mail: tests read them here). */
    public static final Map<String, String> registerCodes = new HashMap<>(), recoverCodes = new HashMap<>();
    /** Reports received through /InsertReport. */
    public static final List<JSONObject> reports = new ArrayList<>();
    /** Objects uploaded through the COS stand-in, by "bucket/key". */
    public static final Map<String, byte[]> cosObjects = new HashMap<>();
    /** Temporary COS credentials handed out, by session token. */
    static final Map<String, JSONObject> cosKeys = new HashMap<>();
    /** Favourite resource ids per user id, newest first. */
    static final Map<Integer, LinkedList<Integer>> favourites = new HashMap<>();

    static final String REPORT_SALT = "api-host.example", DOWNLOAD_SALT = "media-site.example", VIP_SALT = "SIGN_SALT_PLACEHOLDER";
    static final SecureRandom random = new SecureRandom();

    public static void register(StubServer server) {
        final Store store = server.store;

        // /EmailVerify?mail=  and  /RecoverEmailVerify?mail=  -> a 6-digit code for that address
        server.on("/EmailVerify", request -> {
            String mail = request.get("mail", "");
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return reply(201, "邮箱格式错误");
            synchronized (store) {
                if (userByMail(store, mail) != null) return reply(201, "该邮箱已注册");
                registerCodes.put(mail, newCode());
            }
            return reply(200, "验证码已发送");
        });
        server.on("/RecoverEmailVerify", request -> {
            String mail = request.get("mail", "");
            synchronized (store) {
                if (mail.isEmpty() || userByMail(store, mail) == null) return reply(201, "该邮箱未注册");
                recoverCodes.put(mail, newCode());
            }
            return reply(200, "验证码已发送");
        });

        // /Reg?account=&password=&mail=&code=&key=md5(account+password)
        server.on("/Reg", request -> {
            String account = request.get("account", ""), password = request.get("password", ""), mail = request.get("mail", "");
            if (!Store.md5(account + password).equals(request.get("key"))) return reply(403, "校验失败");
            if (account.isEmpty() || password.isEmpty()) return reply(201, "请填写账号和密码");
            synchronized (store) {
                if (!request.get("code", "").equals(registerCodes.get(mail))) return reply(201, "验证码错误");
                if (store.userByAccount(account) != null) return reply(201, "账号已存在");
                int id = 0;
                for (int i = 0; i < store.users.length(); i++) id = Math.max(id, store.users.getJSONObject(i).getInt("Id"));
                store.users.put(new JSONObject().put("Id", id + 1).put("Account", account).put("Password", password)
                        .put("Name", account).put("ImgUrl", "null").put("Mail", mail).put("Vip", 0).put("Comment", 1)
                        .put("Barrage", 1).put("VTime", 0).put("DownloadTicket", 0).put("RecommendTicket", 0));
                registerCodes.remove(mail);
            }
            return reply(200, "注册成功");
        });

        // /Recover?mail=&password=&code=&key=md5(mail+password): sets a new password
        server.on("/Recover", request -> {
            String mail = request.get("mail", ""), password = request.get("password", "");
            if (!Store.md5(mail + password).equals(request.get("key"))) return reply(403, "校验失败");
            if (password.isEmpty()) return reply(201, "请填写新密码");
            synchronized (store) {
                JSONObject user = userByMail(store, mail);
                if (user == null || !request.get("code", "").equals(recoverCodes.get(mail))) return reply(201, "验证码错误");
                user.put("Password", password);
                recoverCodes.remove(mail);
            }
            return reply(200, "密码已重置");
        });

        // /CosTemporaryKey?id=&name= -> temporary credentials for the avatar upload, valid 30 minutes
        server.on("/CosTemporaryKey", request -> {
            synchronized (store) {
                JSONObject user = user(store, request);
                if (user == null) return reply(403, "用户校验失败");
                long now = System.currentTimeMillis() / 1000;
                JSONObject key = new JSONObject().put("Id", "AKID" + newSecret()).put("Key", newSecret())
                        .put("Token", newSecret()).put("startTime", now).put("endTime", now + 1800).put("UserId", user.getInt("Id"));
                cosKeys.put(key.getString("Token"), key);
                return reply(200, key);
            }
        });

        // /Cos?bucket=&key=: PUT stores the object (signed as COSXMLUploadTask signs it), GET serves it back
        server.on("/Cos", request -> {
            String object = request.get("bucket", "") + "/" + request.get("key", "");
            synchronized (store) {
                if (request.method.equals("GET")) {
                    byte[] body = cosObjects.get(object);
                    return body == null ? StubServer.Reply.notFound() : new StubServer.Reply(200, "image/jpeg", body);
                }
                JSONObject key = cosKeys.get(request.headers.get("x-cos-security-token"));
                String expected = key == null ? null : "q-ak=" + key.getString("Id") + "&q-signature="
                        + Store.md5(key.getString("Key") + "\nput\n" + object);
                if (expected == null || !expected.equals(request.headers.get("authorization"))
                        || key.getLong("endTime") < System.currentTimeMillis() / 1000) {
                    return new StubServer.Reply(403, "text/plain", "AccessDenied".getBytes());
                }
                cosObjects.put(object, request.body);
            }
            return new StubServer.Reply(200, "text/plain", new byte[0]);
        });

        // /UserChange?id=&name=&password=&imgUrl=&key=md5(id+name+password+imgUrl+salt)
        server.on("/UserChange", request -> {
            String id = request.get("id", ""), name = request.get("name", ""), password = request.get("password", ""),
                    imgUrl = request.get("imgUrl", "");
            if (!Store.md5(id + name + password + imgUrl + REPORT_SALT).equals(request.get("key"))) return reply(403, "校验失败");
            if (name.isEmpty() || password.isEmpty()) return reply(201, "昵称和密码不能为空");
            synchronized (store) {
                JSONObject user = store.user(request.getInt("id", 0));
                if (user == null) return reply(201, "用户不存在");
                user.put("Name", name).put("Password", password);
                if (!imgUrl.isEmpty()) {
                    // the app names the avatar by its CDN address: the object of that path, in whichever bucket it went
                    String path = imgUrl.replaceFirst("^[a-z]+://[^/]+/", "");
                    for (String object : cosObjects.keySet()) {
                        if (object.endsWith("/" + path)) {
                            String[] parts = object.split("/", 2);
                            user.put("ImgUrl", store.baseUrl + "/Cos?bucket=" + parts[0] + "&key=" + parts[1]);
                        }
                    }
                }
            }
            return reply(200, "修改成功");
        });

        // /InsertReport?mail=&content=&key=md5(name+mail+content+id+salt)&id=&name=
        server.on("/InsertReport", request -> {
            String mail = request.get("mail", ""), content = request.get("content", ""), id = request.get("id", ""),
                    name = request.get("name", "");
            if (!Store.md5(name + mail + content + id + REPORT_SALT).equals(request.get("key"))) return reply(403, "校验失败");
            if (content.trim().isEmpty()) return reply(201, "内容不能为空");
            synchronized (reports) {
                reports.add(new JSONObject().put("Id", id).put("Name", name).put("Mail", mail).put("Content", content));
            }
            return reply(200, "提交成功，感谢您的反馈");
        });

        // /WatchAdVip?id=&stamp=&key=md5(id+stamp+salt): one more day of VIP, at most 7 days ahead; msg = new expiry
        server.on("/WatchAdVip", request -> {
            String id = request.get("id", ""), stamp = request.get("stamp", "");
            if (!Store.md5(id + stamp + VIP_SALT).equals(request.get("key"))) return reply(403, "校验失败");
            synchronized (store) {
                JSONObject user = store.user(request.getInt("id", 0));
                if (user == null) return reply(201, "用户不存在");
                long vip = user.getLong("Vip");
                if (vip != 1) {
                    long now = System.currentTimeMillis() / 1000;
                    vip = Math.min(Math.max(vip, now) + 24 * 60 * 60, now + 7 * 24 * 60 * 60);
                    user.put("Vip", vip);
                }
                return reply(200, String.valueOf(vip));
            }
        });

        // /Download?account=&password=&episode=&belongId=&key=md5(account+password+episode+belongId+salt)&type=0|1
        server.on("/Download", request -> {
            String account = request.get("account", ""), password = request.get("password", ""),
                    episode = request.get("episode", ""), belongId = request.get("belongId", "");
            if (!Store.md5(account + password + episode + belongId + DOWNLOAD_SALT).equals(request.get("key"))) {
                return reply(403, "校验失败");
            }
            int type = request.getInt("type", -1);
            synchronized (store) {
                JSONObject user = store.userByAccount(account);
                if (user == null || !user.getString("Password").equals(password)) return reply(201, "请先登录");
                JSONObject resource = store.resource(request.getInt("belongId", 0));
                JSONArray items = resource == null || type < 0 || type > 1 ? null
                        : resource.optJSONArray(type == 0 ? "Episodes" : "Chapters");
                JSONObject item = null;
                for (int i = 0; items != null && i < items.length(); i++) {
                    if (String.valueOf(items.getJSONObject(i).getInt("Episode")).equals(episode)) item = items.getJSONObject(i);
                }
                if (item == null) return reply(404, "资源不存在");
                if (user.optInt("DownloadTicket") <= 0) return reply(201, "下载券不足，观看广告可获得下载券");
                user.put("DownloadTicket", user.getInt("DownloadTicket") - 1);
                String url;
                if (type == 0) {
                    url = store.url(item.getString("Url"));
                } else {
                    StringBuilder pages = new StringBuilder();
                    JSONArray list = item.getJSONArray("Pages");
                    for (int i = 0; i < list.length(); i++) pages.append(i == 0 ? "" : ";").append(store.url(list.getString(i)));
                    url = pages.toString();
                }
                return reply(200, new JSONObject().put("Url", url).put("BelongName", resource.getString("Name"))
                        .put("Name", item.getString("Name")));
            }
        });

        // /UserLove?type=query|query-single|add|remove&resourceId=&id=&name=
        server.on("/UserLove", request -> {
            synchronized (store) {
                JSONObject user = user(store, request);
                if (user == null) return reply(403, "用户校验失败");
                LinkedList<Integer> list = favourites.get(user.getInt("Id"));
                if (list == null) favourites.put(user.getInt("Id"), list = new LinkedList<>());
                Integer resourceId = request.getInt("resourceId", 0);
                switch (request.get("type", "")) {
                    case "query": {
                        if (list.isEmpty()) return reply(201, "暂无收藏");
                        JSONArray data = new JSONArray();
                        for (Integer id : list) {
                            if (store.resource(id) != null) data.put(store.resourceItem(store.resource(id)));
                        }
                        return reply(200, data);
                    }
                    case "query-single":
                        return reply(200, String.valueOf(list.contains(resourceId)));
                    case "add":
                        if (store.resource(resourceId) == null) return reply(404, "资源不存在");
                        if (list.contains(resourceId)) return reply(201, "已收藏");
                        list.addFirst(resourceId);
                        return reply(200, "收藏成功");
                    case "remove":
                        if (!list.remove(resourceId)) return reply(201, "未收藏");
                        return reply(200, "取消收藏成功");
                    default:
                        return reply(400, "非法请求");
                }
            }
        });
    }

    static StubServer.Reply reply(int code, Object msgOrData) throws Exception {
        return StubServer.Reply.json(Store.reply(code, msgOrData));
    }

    /** The user named by the id and name parameters that UserParamsHelper appends; null if they do not match. */
    static JSONObject user(Store store, StubServer.Request request) {
        JSONObject user = store.user(request.getInt("id", 0));
        return user != null && user.optString("Name").equals(request.get("name", "")) ? user : null;
    }

    static JSONObject userByMail(Store store, String mail) {
        for (int i = 0; i < store.users.length(); i++) {
            if (store.users.optJSONObject(i).optString("Mail").equals(mail)) return store.users.optJSONObject(i);
        }
        return null;
    }

    static String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    static String newSecret() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
