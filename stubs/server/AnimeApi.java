/*
 * Part of the stand-in for the app's server: the endpoints of the anime player (stream URL, danmaku, watch time).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnimeApi {

    /** The salt the anime player signs its danmaku and watch time with. */
    static final String SALT = "video-site.example";

    public static void register(StubServer server) {
        final Store store = server.store;
        final JSONArray barrages = store.barrages;

        // /AnimeUrl?belongId=&episode=&key=&stamp=&id=&name=, key = md5("id"+id+"name"+name
        // +"belongId"+belongId+"episode"+episode+"time"+stamp): the episode's stream URL.
        server.on("/AnimeUrl", request -> {
            String expected = Store.md5("id" + request.get("id") + "name" + request.get("name") + "belongId" + request.get("belongId")
                    + "episode" + request.get("episode") + "time" + request.get("stamp"));
            if (!expected.equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            JSONObject episode = episode(store, request.getInt("belongId", -1), request.getInt("episode", -1));
            if (episode == null) {
                return StubServer.Reply.json(Store.reply(404, "资源不存在"));
            }
            return StubServer.Reply.json(Store.reply(200, new JSONObject().put("Url", store.url(episode.getString("Url")))));
        });

        // /SelectBarrage?belongId=&belongEpisode=: the episode's danmaku in time order.
        server.on("/SelectBarrage", request -> {
            int belongId = request.getInt("belongId", -1);
            int belongEpisode = request.getInt("belongEpisode", -1);
            if (episode(store, belongId, belongEpisode) == null) {
                return StubServer.Reply.json(Store.reply(404, "资源不存在"));
            }
            List<JSONObject> list = new ArrayList<>();
            synchronized (barrages) {
                for (int i = 0; i < barrages.length(); i++) {
                    JSONObject b = barrages.getJSONObject(i);
                    if (b.getInt("BelongId") == belongId && b.getInt("BelongEpisode") == belongEpisode) list.add(b);
                }
            }
            list.sort((a, b) -> Long.compare(a.optLong("BarrageTime"), b.optLong("BarrageTime")));
            return StubServer.Reply.json(Store.reply(200, new JSONArray(list)));
        });

        // /InsertBarrage?time=&type=&belongId=&belongEpisode=&content=&color=RRGGBB&key=&id=&name=,
        // key = md5((id + time + type + belongId + belongEpisode) + name + content + color + salt):
        // the app sums the five numbers before appending the strings.
        server.on("/InsertBarrage", request -> {
            int id = request.getInt("id", -1);
            long time;
            try {
                time = Long.parseLong(request.get("time", ""));
            } catch (NumberFormatException e) {
                return StubServer.Reply.json(Store.reply(400, "参数错误"));
            }
            int type = request.getInt("type", -1);
            int belongId = request.getInt("belongId", -1);
            int belongEpisode = request.getInt("belongEpisode", -1);
            String content = request.get("content", "");
            String color = request.get("color", "");
            long sum = id + time + type + belongId + belongEpisode;
            if (!Store.md5(sum + request.get("name", "") + content + color + SALT).equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            if (content.trim().isEmpty() || !color.matches("[0-9A-Fa-f]{6}") || (type != 1 && type != 4 && type != 5)) {
                return StubServer.Reply.json(Store.reply(400, "参数错误"));
            }
            if (episode(store, belongId, belongEpisode) == null) {
                return StubServer.Reply.json(Store.reply(404, "资源不存在"));
            }
            synchronized (store) {
                JSONObject user = store.user(id);
                if (user == null) {
                    return StubServer.Reply.json(Store.reply(404, "用户不存在"));
                }
                if (user.getInt("Barrage") != 1) {
                    return StubServer.Reply.json(Store.reply(403, "当前账号已被禁止发送弹幕"));
                }
            }
            synchronized (barrages) {
                barrages.put(new JSONObject().put("BelongId", belongId).put("BelongEpisode", belongEpisode).put("UserId", id)
                        .put("BarrageContent", content).put("BarrageType", type).put("BarrageColor", "#" + color.toUpperCase())
                        .put("BarrageTime", time));
            }
            return StubServer.Reply.json(Store.reply(200, "发送成功"));
        });

        // /RandomResource?limit=n: n resources picked at random, in the list shape.
        server.on("/RandomResource", request -> {
            int limit = request.getInt("limit", 6);
            List<JSONObject> all = new ArrayList<>();
            synchronized (store) {
                for (int i = 0; i < store.resources.length(); i++) all.add(store.resourceItem(store.resources.getJSONObject(i)));
            }
            Collections.shuffle(all);
            return StubServer.Reply.json(Store.reply(200, new JSONArray(all.subList(0, Math.max(0, Math.min(limit, all.size()))))));
        });
    }

    /** The episode of a resource, or null. */
    static JSONObject episode(Store store, int belongId, int number) throws Exception {
        synchronized (store) {
            JSONObject resource = store.resource(belongId);
            JSONArray episodes = resource == null ? null : resource.optJSONArray("Episodes");
            for (int i = 0; episodes != null && i < episodes.length(); i++) {
                if (episodes.getJSONObject(i).getInt("Episode") == number) return episodes.getJSONObject(i);
            }
            return null;
        }
    }
}
