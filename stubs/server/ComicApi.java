/*
 * Part of the stand-in for the app's server: the endpoints of the comic reader (chapter pages, read time).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComicApi {

    public static void register(StubServer server) {
        final Store store = server.store;
        // /ComicUrl?belongId=&episode=&key=&timeStamp=&id=&name=
        // key = md5("id"+id+"name"+name+"belongId"+belongId+"episode"+episode); timeStamp is not signed.
        server.on("/ComicUrl", request -> {
            String belongId = request.get("belongId", "");
            String episode = request.get("episode", "");
            String expected = Store.md5("id" + request.get("id", "") + "name" + request.get("name", "")
                    + "belongId" + belongId + "episode" + episode);
            if (!expected.equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            JSONObject resource = store.resource(request.getInt("belongId", -1));
            JSONArray chapters = resource == null ? null : resource.optJSONArray("Chapters");
            for (int i = 0; chapters != null && i < chapters.length(); i++) {
                JSONObject chapter = chapters.getJSONObject(i);
                if (chapter.getInt("Episode") != request.getInt("episode", -1)) continue;
                JSONArray pages = chapter.getJSONArray("Pages");
                JSONArray urls = new JSONArray();
                for (int j = 0; j < pages.length(); j++) {
                    urls.put(new JSONObject().put("ImgUrl", store.url(pages.getString(j))));
                }
                JSONObject data = new JSONObject();
                data.put("Length", pages.length());
                data.put("Name", chapter.getString("Name"));
                data.put("Url", urls);
                return StubServer.Reply.json(Store.reply(200, data));
            }
            return StubServer.Reply.json(Store.reply(404, "章节不存在"));
        });
        // /InsertVTime?id=&vTime=&key=md5((id + vTime) + salt): the app sums the two numbers before
        // appending the salt; the comic reader signs with "media-site.example", the anime player
        // with "video-site.example". The read/watch time is added to the user's VTime (experience).
        server.on("/InsertVTime", request -> {
            int id = request.getInt("id", -1);
            int vTime = request.getInt("vTime", -1);
            String key = request.get("key", "");
            if (id < 0 || vTime < 0 || !(key.equals(Store.md5((id + vTime) + "media-site.example"))
                    || key.equals(Store.md5((id + vTime) + "video-site.example")))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            synchronized (store) {
                JSONObject user = store.user(id);
                if (user == null) {
                    return StubServer.Reply.json(Store.reply(404, "用户不存在"));
                }
                user.put("VTime", user.getInt("VTime") + vTime);
                return StubServer.Reply.json(Store.reply(200, "ok"));
            }
        });
    }
}
