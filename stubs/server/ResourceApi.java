/*
 * Part of the stand-in for the app's server: the endpoints of the resource detail screen (tabs, episodes, chapters, comments, favourites).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ResourceApi {

    private static final Map<StubServer, ResourceApi> STATES = new WeakHashMap<>();

    /** Comments (with their replies) seeded from data/comments.json. */
    public final JSONArray comments;
    public final List<JSONObject> reports = new ArrayList<>();
    public final List<JSONObject> recommendations = new ArrayList<>();
    /** "resourceId/Anime" or "resourceId/Comic" -> number of urges. */
    public final Map<String, Integer> urges = new HashMap<>();
    private final Set<String> rewardStamps = new HashSet<>();
    private int nextCommentId;

    private ResourceApi(Store store) throws Exception {
        String text = store.read("comments.json");
        comments = new JSONArray(text.isEmpty() ? "[]" : text);
        for (int i = 0; i < comments.length(); i++) {
            nextCommentId = Math.max(nextCommentId, comments.getJSONObject(i).getInt("Id"));
        }
    }

    /** This area's state on a server. */
    public static synchronized ResourceApi of(StubServer server) {
        return STATES.get(server);
    }

    public static void register(StubServer server) throws Exception {
        final Store store = server.store;
        final ResourceApi api = new ResourceApi(store);
        synchronized (ResourceApi.class) {
            STATES.put(server, api);
        }

        // /TabItemInit?belongId= : which optional tabs the resource has
        server.on("/TabItemInit", request -> {
            JSONObject r = store.resource(request.getInt("belongId", -1));
            if (r == null) return StubServer.Reply.json(Store.reply(404, "资源不存在"));
            return StubServer.Reply.json(Store.reply(200, null)
                    .put("hasAnime", count(r, "Episodes") > 0).put("hasComic", count(r, "Chapters") > 0));
        });
        server.on("/AnimeInit", request -> contents(store.resource(request.getInt("belongId", -1)), "Episodes"));
        server.on("/ComicInit", request -> contents(store.resource(request.getInt("belongId", -1)), "Chapters"));

        // /SelectComment?resourceId=&order=heat&userId= : the resource's comments, most liked first
        server.on("/SelectComment", request -> {
            int resourceId = request.getInt("resourceId", -1);
            int userId = request.getInt("userId", -1);
            if (store.resource(resourceId) == null) return StubServer.Reply.json(Store.reply(404, "资源不存在"));
            List<JSONObject> list = new ArrayList<>();
            synchronized (api) {
                for (int i = 0; i < api.comments.length(); i++) {
                    JSONObject c = api.comments.getJSONObject(i);
                    if (c.getInt("ResourceId") == resourceId) list.add(c);
                }
                list.sort((a, b) -> b.optInt("Heat") - a.optInt("Heat"));
                JSONArray data = new JSONArray();
                for (JSONObject c : list) {
                    JSONObject author = author(store, c.getInt("UserId"));
                    JSONArray subs = new JSONArray();
                    JSONArray replies = c.getJSONArray("Replies");
                    for (int j = 0; j < replies.length(); j++) {
                        JSONObject reply = replies.getJSONObject(j);
                        JSONObject replier = author(store, reply.getInt("UserId"));
                        subs.put(new JSONObject().put("SubContent", reply.getString("Content"))
                                .put("SubTerritoriality", reply.getString("Territoriality"))
                                .put("SubImgUrl", replier.getString("ImgUrl")).put("SubTime", reply.getString("Time"))
                                .put("SubUserName", replier.getString("Name")).put("SubType", reply.getInt("Type"))
                                .put("SubVTime", replier.getInt("VTime")).put("SubAddition", reply.getString("Addition"))
                                .put("isSubVip", replier.getInt("Vip") == 1));
                    }
                    data.put(new JSONObject().put("Id", c.getInt("Id")).put("UserId", c.getInt("UserId"))
                            .put("Territoriality", c.getString("Territoriality")).put("UserName", author.getString("Name"))
                            .put("Content", c.getString("Content")).put("Time", c.getString("Time"))
                            .put("ImgUrl", author.getString("ImgUrl")).put("VTime", author.getInt("VTime"))
                            .put("Heat", c.getInt("Heat")).put("SubCommentLength", replies.length())
                            .put("isVip", author.getInt("Vip") == 1)
                            .put("isHeat", contains(c.getJSONArray("LikedBy"), userId)).put("SubComment", subs));
                }
                return StubServer.Reply.json(Store.reply(200, data));
            }
        });

        // /CommentHeat?commentId=&userId=&type=add|cancel (the app sends no key)
        server.on("/CommentHeat", request -> {
            int userId = request.getInt("userId", -1);
            synchronized (api) {
                JSONObject c = api.comment(request.getInt("commentId", -1));
                if (c == null) return StubServer.Reply.json(Store.reply(404, "评论不存在"));
                if (store.user(userId) == null) return StubServer.Reply.json(Store.reply(403, "请先完成登录"));
                JSONArray likedBy = c.getJSONArray("LikedBy");
                boolean add = "add".equals(request.get("type"));
                if (add == contains(likedBy, userId)) {
                    return StubServer.Reply.json(Store.reply(201, add ? "已经点过赞了" : "尚未点赞"));
                }
                if (add) {
                    likedBy.put(userId);
                } else {
                    for (int i = 0; i < likedBy.length(); i++) if (likedBy.getInt(i) == userId) likedBy.remove(i);
                }
                c.put("Heat", c.getInt("Heat") + (add ? 1 : -1));
                return StubServer.Reply.json(Store.reply(200, add ? "点赞成功" : "取消点赞成功"));
            }
        });

        // /CommentReport?targetId=&reporterId=&targetContent=&mail=&key=&type=MainComment|SubComment
        // key = md5((targetId + reporterId) + targetContent + mail): the app adds the two ids as numbers.
        server.on("/CommentReport", request -> {
            int targetId = request.getInt("targetId", -1);
            int reporterId = request.getInt("reporterId", -1);
            String content = request.get("targetContent", "");
            String mail = request.get("mail", "");
            if (!Store.md5((targetId + reporterId) + content + mail).equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            JSONObject reporter = store.user(reporterId);
            if (reporter == null || !reporter.getString("Mail").equals(mail)) {
                return StubServer.Reply.json(Store.reply(403, "请先完成登录"));
            }
            String type = request.get("type", "");
            synchronized (api) {
                // A main comment is named by its Id; a reply only by its author's UserId and its text.
                if (!api.reportable(type, targetId, content)) return StubServer.Reply.json(Store.reply(404, "评论不存在"));
                for (JSONObject r : api.reports) {
                    if (r.getString("Type").equals(type) && r.getInt("TargetId") == targetId
                            && r.getString("Content").equals(content) && r.getInt("ReporterId") == reporterId) {
                        return StubServer.Reply.json(Store.reply(201, "您已举报过该评论"));
                    }
                }
                api.reports.add(new JSONObject().put("Type", type).put("TargetId", targetId)
                        .put("Content", content).put("ReporterId", reporterId).put("Mail", mail));
            }
            return StubServer.Reply.json(Store.reply(200, "举报成功"));
        });

        // /InsertComment?belongId=&content=&territoriality=&key=&id=&name=
        // key = md5(territoriality + userId + token + resourceId + salt)
        server.on("/InsertComment", request -> {
            int resourceId = request.getInt("belongId", -1);
            String territoriality = request.get("territoriality", "");
            String content = request.get("content", "").trim();
            synchronized (store) {
                JSONObject user = store.user(request.getInt("id", -1));
                if (user == null || !user.has("Token") || !Store.md5(territoriality + user.getInt("Id") + user.getString("Token")
                        + resourceId + "app-host.example").equals(request.get("key"))) {
                    return StubServer.Reply.json(Store.reply(403, "校验失败，请重新登录"));
                }
                if (user.getInt("Comment") != 1) return StubServer.Reply.json(Store.reply(403, "该账号已被禁止评论"));
                if (store.resource(resourceId) == null) return StubServer.Reply.json(Store.reply(404, "资源不存在"));
                if (content.isEmpty()) return StubServer.Reply.json(Store.reply(201, "评论内容不能为空"));
                synchronized (api) {
                    api.comments.put(new JSONObject().put("Id", ++api.nextCommentId).put("ResourceId", resourceId)
                            .put("UserId", user.getInt("Id")).put("Content", content).put("Time", now())
                            .put("Territoriality", territoriality).put("Heat", 0).put("LikedBy", new JSONArray())
                            .put("Replies", new JSONArray()));
                }
            }
            return StubServer.Reply.json(Store.reply(200, "评论成功"));
        });

        // /SelectSubComment?belongComment= : the replies of one comment, oldest first
        server.on("/SelectSubComment", request -> {
            synchronized (api) {
                JSONObject c = api.comment(request.getInt("belongComment", -1));
                if (c == null) return StubServer.Reply.json(Store.reply(404, "评论不存在"));
                JSONArray data = new JSONArray();
                JSONArray replies = c.getJSONArray("Replies");
                for (int i = 0; i < replies.length(); i++) {
                    JSONObject reply = replies.getJSONObject(i);
                    JSONObject replier = author(store, reply.getInt("UserId"));
                    data.put(new JSONObject().put("SubCommentContent", reply.getString("Content"))
                            .put("Territoriality", reply.getString("Territoriality")).put("ImgUrl", replier.getString("ImgUrl"))
                            .put("SubCommentTime", reply.getString("Time")).put("UserName", replier.getString("Name"))
                            .put("Type", reply.getInt("Type")).put("VTime", replier.getInt("VTime"))
                            .put("UserId", reply.getInt("UserId")).put("Addition", reply.getString("Addition"))
                            .put("Vip", replier.getInt("Vip") == 1));
                }
                return StubServer.Reply.json(Store.reply(200, data));
            }
        });

        // /InsertSubComment?content=&type=0|1&addition=&belongComment=&territoriality=&key=&id=&name=
        // key = md5((type + belongComment + userId) + territoriality + token + content + addition + salt):
        // the app adds the three numbers before joining the strings.
        server.on("/InsertSubComment", request -> {
            int type = request.getInt("type", 0);
            int belongComment = request.getInt("belongComment", -1);
            String territoriality = request.get("territoriality", "");
            String content = request.get("content", "");
            String addition = request.get("addition", "");
            synchronized (store) {
                JSONObject user = store.user(request.getInt("id", -1));
                if (user == null || !user.has("Token") || !Store.md5((type + belongComment + user.getInt("Id")) + territoriality
                        + user.getString("Token") + content + addition + "sample-site.example").equals(request.get("key"))) {
                    return StubServer.Reply.json(Store.reply(403, "校验失败，请重新登录"));
                }
                if (user.getInt("Comment") != 1) return StubServer.Reply.json(Store.reply(403, "该账号已被禁止评论"));
                if (content.trim().isEmpty()) return StubServer.Reply.json(Store.reply(201, "评论内容不能为空"));
                synchronized (api) {
                    JSONObject c = api.comment(belongComment);
                    if (c == null) return StubServer.Reply.json(Store.reply(404, "评论不存在"));
                    c.getJSONArray("Replies").put(new JSONObject().put("UserId", user.getInt("Id")).put("Type", type)
                            .put("Addition", type == 0 ? "" : addition).put("Content", content).put("Time", now())
                            .put("Territoriality", territoriality));
                }
            }
            return StubServer.Reply.json(Store.reply(200, "回复成功"));
        });

        // /UserRecommendResource?resourceId=&key=&reason=&id=&name= : spends one recommend coupon
        // key = md5(token + userId + resourceId + reason + salt)
        server.on("/UserRecommendResource", request -> {
            int resourceId = request.getInt("resourceId", -1);
            String reason = request.get("reason", "");
            synchronized (store) {
                JSONObject user = store.user(request.getInt("id", -1));
                if (user == null || !user.has("Token") || !Store.md5(user.getString("Token") + user.getInt("Id") + resourceId
                        + reason + "media-host.example").equals(request.get("key"))) {
                    return StubServer.Reply.json(Store.reply(403, "校验失败，请重新登录"));
                }
                if (store.resource(resourceId) == null) return StubServer.Reply.json(Store.reply(404, "资源不存在"));
                int tickets = user.optInt("RecommendTicket");
                if (tickets <= 0) return StubServer.Reply.json(Store.reply(201, "推荐券不足"));
                user.put("RecommendTicket", tickets - 1);
                synchronized (api) {
                    api.recommendations.add(new JSONObject().put("UserId", user.getInt("Id"))
                            .put("ResourceId", resourceId).put("Reason", reason));
                }
                return StubServer.Reply.json(Store.reply(200, "推荐成功，剩余 推荐券 * " + (tickets - 1)));
            }
        });

        // /WatchAd?id=&stamp=&key= : a watched reward ad gives a logged-in user one download coupon
        // key = md5(id + stamp + salt); each stamp counts once
        server.on("/WatchAd", request -> {
            String id = request.get("id", "");
            String stamp = request.get("stamp", "");
            if (!Store.md5(id + stamp + "media-host.example").equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            synchronized (api) {
                if (!api.rewardStamps.add(id + "/" + stamp)) return StubServer.Reply.json(Store.reply(201, "奖励已领取"));
            }
            synchronized (store) {
                JSONObject user = store.user(request.getInt("id", -1));
                if (user != null) user.put("DownloadTicket", user.optInt("DownloadTicket") + 1);
            }
            return StubServer.Reply.json(Store.reply(200, "获得 下载券 * 1"));
        });

        // /Urge?id=&resourceId=&type=Anime|Comic&resourceName=&key= ; key = md5(id + resourceName + resourceId + type)
        server.on("/Urge", request -> {
            int resourceId = request.getInt("resourceId", -1);
            String type = request.get("type", "");
            String name = request.get("resourceName", "");
            if (!Store.md5(request.get("id", "") + name + resourceId + type).equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            JSONObject r = store.resource(resourceId);
            if (r == null || !r.getString("Name").equals(name)) return StubServer.Reply.json(Store.reply(404, "资源不存在"));
            if (!type.equals("Anime") && !type.equals("Comic")) return StubServer.Reply.json(Store.reply(201, "类型错误"));
            synchronized (api) {
                api.urges.merge(resourceId + "/" + type, 1, Integer::sum);
            }
            return StubServer.Reply.json(Store.reply(200, "催更成功"));
        });
    }

    private static StubServer.Reply contents(JSONObject r, String kind) throws Exception {
        if (r == null) return StubServer.Reply.json(Store.reply(404, "资源不存在"));
        JSONArray data = new JSONArray();
        JSONArray items = r.optJSONArray(kind);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            data.put(new JSONObject().put("Name", item.getString("Name")).put("Episode", item.getInt("Episode")));
        }
        return StubServer.Reply.json(Store.reply(200, data));
    }

    private static int count(JSONObject r, String kind) {
        JSONArray items = r.optJSONArray(kind);
        return items == null ? 0 : items.length();
    }

    /** The public face of a comment's author: name, absolute avatar URL ("null" for none), VTime, Vip. */
    private static JSONObject author(Store store, int userId) throws Exception {
        JSONObject user = store.user(userId);
        if (user == null) return new JSONObject().put("Name", "用户" + userId).put("ImgUrl", "null").put("VTime", 0).put("Vip", 0);
        return new JSONObject().put("Name", user.getString("Name")).put("ImgUrl", store.url(user.getString("ImgUrl")))
                .put("VTime", user.getInt("VTime")).put("Vip", user.getInt("Vip"));
    }

    private static boolean contains(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == id) return true;
        return false;
    }

    /** How many comments and replies the user wrote. */
    public synchronized int writtenBy(int userId) throws Exception {
        int count = 0;
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            if (c.getInt("UserId") == userId) count++;
            JSONArray replies = c.getJSONArray("Replies");
            for (int j = 0; j < replies.length(); j++) {
                if (replies.getJSONObject(j).getInt("UserId") == userId) count++;
            }
        }
        return count;
    }

    private JSONObject comment(int id) throws Exception {
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getInt("Id") == id) return comments.getJSONObject(i);
        }
        return null;
    }

    private boolean reportable(String type, int targetId, String content) throws Exception {
        if (type.equals("MainComment")) {
            JSONObject c = comment(targetId);
            return c != null && c.getString("Content").equals(content);
        }
        if (!type.equals("SubComment")) return false;
        for (int i = 0; i < comments.length(); i++) {
            JSONArray replies = comments.getJSONObject(i).getJSONArray("Replies");
            for (int j = 0; j < replies.length(); j++) {
                JSONObject reply = replies.getJSONObject(j);
                if (reply.getInt("UserId") == targetId && reply.getString("Content").equals(content)) return true;
            }
        }
        return false;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
