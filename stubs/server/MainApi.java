/*
 * Part of the stand-in for the app's server: the endpoints of the main screen (home, schedule, user stats, activation codes, scene search).
 * Also the stand-in for the outside IP lookup (/getip): the app's ApiUrls.ipUrl (-Dcain.ipUrl) points here in runs.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MainApi {

    /** Activation codes by access key: {Secret, Days, UsedBy}. Starts empty; only a test's own call adds one. */
    static final Map<String, JSONObject> codes = new HashMap<>();
    /** The last reported address of each user, by user Id. */
    public static final Map<Integer, JSONObject> userAddresses = new java.util.concurrent.ConcurrentHashMap<>();
    /** The release that Update.json announces; seeded from data/release.json. */
    static JSONObject release;

    public static synchronized void addActivationCode(String accessKey, String secret, int days) throws Exception {
        codes.put(accessKey, new JSONObject().put("Secret", secret).put("Days", days));
    }

    /** Publishes a release (versionCode, name, notes, APK path in the data folder); returns the one it replaces. */
    public static synchronized JSONObject publish(JSONObject newRelease) {
        JSONObject old = release;
        release = newRelease;
        return old;
    }

    public static void register(StubServer server) throws Exception {
        final Store store = server.store;
        release = new JSONObject(store.read("release.json"));

        // /Init?id=&name= : seven home sections computed from the resources
        server.on("/Init", request -> {
            synchronized (store) {
                List<JSONObject> all = new ArrayList<>();
                for (int i = 0; i < store.resources.length(); i++) all.add(store.resources.getJSONObject(i));
                JSONArray sections = new JSONArray();
                sections.put(items(store, sorted(all, "Year")));               // 0 最近更新: newest first
                sections.put(items(store, sorted(all, "Popularity")));         // 1 热门: most popular first
                List<JSONObject> ongoing = new ArrayList<>(), anime = new ArrayList<>(), comic = new ArrayList<>(),
                        japan = new ArrayList<>(), china = new ArrayList<>();
                for (JSONObject r : all) {
                    JSONObject item = store.resourceItem(r);
                    if (r.getInt("Status") == 0) ongoing.add(r);
                    if (item.getBoolean("hasAni")) anime.add(r);
                    if (item.getBoolean("hasCom")) comic.add(r);
                    if (r.getString("Area").equals("日本")) japan.add(r);
                    if (r.getString("Area").equals("中国")) china.add(r);
                }
                sections.put(items(store, ongoing));                           // 2 连载中
                sections.put(items(store, anime));                             // 3 动画
                sections.put(items(store, comic));                             // 4 漫画
                sections.put(items(store, japan));                             // 5 日本
                sections.put(items(store, china));                             // 6 国产
                return StubServer.Reply.json(Store.reply(200, sections));
            }
        });

        // /Recommend.json?id=&name= : the featured resource of data/featured.json with who recommends it
        server.on("/Recommend.json", request -> {
            JSONObject featured = new JSONObject(store.read("featured.json"));
            synchronized (store) {
                JSONObject r = store.resource(featured.getInt("ResourceId"));
                JSONObject user = store.user(featured.getInt("UserId"));
                JSONObject json = new JSONObject();
                json.put("Id", r.getInt("Id"));
                json.put("Title", r.getString("Name"));
                for (String key : new String[]{"Author", "Description", "Category", "Area", "Alias", "Popularity", "Year"}) {
                    json.put(key, r.get(key));
                }
                json.put("ImgUrl", store.url(r.getString("ImgUrl")));
                json.put("FromUser", user == null ? "" : user.getString("Name"));
                json.put("UserImg", user == null ? "null" : store.url(user.getString("ImgUrl")));
                json.put("RecommendReason", featured.optString("Reason"));
                return StubServer.Reply.json(json);
            }
        });

        // /Update.json : the published release
        server.on("/Update.json", request -> {
            synchronized (MainApi.class) {
                return StubServer.Reply.json(new JSONObject()
                        .put("versionCode", release.getInt("VersionCode"))
                        .put("versionName", release.getString("VersionName"))
                        .put("notes", release.getString("Notes"))
                        .put("apkUrl", store.url(release.getString("Apk"))));
            }
        });

        // /SchedulingList : rootData[0..6] = Monday..Sunday; a resource airs on day (Id - 1) % 7
        server.on("/SchedulingList", request -> {
            synchronized (store) {
                JSONArray days = new JSONArray();
                for (int d = 0; d < 7; d++) days.put(new JSONObject().put("data", new JSONArray()));
                for (int i = 0; i < store.resources.length(); i++) {
                    JSONObject r = store.resources.getJSONObject(i);
                    days.getJSONObject((r.getInt("Id") - 1) % 7).getJSONArray("data").put(store.resourceItem(r));
                }
                return StubServer.Reply.json(new JSONObject().put("rootData", days));
            }
        });

        // /UserDetail?id=&name= : the user's counts; comments (with replies) and danmaku are those the user wrote
        server.on("/UserDetail", request -> {
            int id = request.getInt("id", -1);
            int comments = ResourceApi.of(server).writtenBy(id);
            int barrages = 0;
            synchronized (store.barrages) {
                for (int i = 0; i < store.barrages.length(); i++) {
                    if (store.barrages.getJSONObject(i).getInt("UserId") == id) barrages++;
                }
            }
            synchronized (store) {
                JSONObject user = store.user(id);
                if (user == null) return StubServer.Reply.json(Store.reply(201, "用户不存在"));
                JSONObject data = new JSONObject();
                data.put("Comment", comments);
                data.put("Barrage", barrages);
                data.put("DownloadTicket", user.optInt("DownloadTicket"));
                data.put("RecommendTicket", user.optInt("RecommendTicket"));
                return StubServer.Reply.json(Store.reply(200, data));
            }
        });

        // /ActivationCode?id=&accessKey=&secretKey=&timeStamp=&key=md5(timeStamp+accessKey+secretKey)
        server.on("/ActivationCode", request -> {
            String accessKey = request.get("accessKey", ""), secret = request.get("secretKey", "");
            if (!Store.md5(request.get("timeStamp", "") + accessKey + secret).equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            synchronized (store) {
                synchronized (MainApi.class) {
                    JSONObject user = store.user(request.getInt("id", -1));
                    JSONObject code = codes.get(accessKey);
                    if (user == null) return StubServer.Reply.json(Store.reply(201, "用户不存在"));
                    if (code == null || !code.getString("Secret").equals(secret)) {
                        return StubServer.Reply.json(Store.reply(202, "兑换码或密钥错误"));
                    }
                    if (code.has("UsedBy")) return StubServer.Reply.json(Store.reply(203, "兑换码已被使用"));
                    code.put("UsedBy", user.getInt("Id"));
                    long vip = user.getLong("Vip"); // 0 none, 1 for ever, else expiry (epoch seconds)
                    if (vip != 1) {
                        long now = System.currentTimeMillis() / 1000;
                        user.put("Vip", Math.max(vip, now) + code.getInt("Days") * 86400L);
                    }
                    return StubServer.Reply.json(Store.reply(200, "兑换成功").put("data", new JSONObject().put("isVip", user.getLong("Vip"))));
                }
            }
        });

        // /UserIpAddress?ip=&pro=&city=&addr=&id=&key=md5(ip+pro+city+addr+id+"media-host.example")
        server.on("/UserIpAddress", request -> {
            String ip = request.get("ip", ""), pro = request.get("pro", ""), city = request.get("city", ""),
                    addr = request.get("addr", ""), id = request.get("id", "");
            if (!Store.md5(ip + pro + city + addr + id + "media-host.example").equals(request.get("key"))) {
                return StubServer.Reply.json(Store.reply(403, "校验失败"));
            }
            synchronized (MainApi.class) {
                userAddresses.put(request.getInt("id", -1), new JSONObject()
                        .put("ip", ip).put("province", pro).put("city", city).put("area", addr));
            }
            return StubServer.Reply.json(Store.reply(200, "ok"));
        });

        // /getip : stand-in for the outside IP lookup; the caller's address and its region from data/ip-regions.json
        server.on("/getip", request -> {
            JSONArray regions = new JSONArray(store.read("ip-regions.json"));
            JSONObject data = new JSONObject().put("ip", request.remoteAddress)
                    .put("province", "").put("city", "").put("area", "").put("isp", "");
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.getJSONObject(i);
                if (request.remoteAddress.startsWith(region.getString("Prefix"))) {
                    data.put("province", region.getString("Province")).put("city", region.getString("City"))
                            .put("area", region.getString("Area")).put("isp", region.getString("Isp"));
                    break;
                }
            }
            return StubServer.Reply.json(new JSONObject().put("code", 200).put("data", data));
        });

        // POST /SceneSearch, body = the picture: the frames of data/frames.json ranked by likeness to it
        server.on("/SceneSearch", request -> {
            BufferedImage picture = request.body == null ? null : ImageIO.read(new ByteArrayInputStream(request.body));
            if (picture == null) return StubServer.Reply.json(Store.reply(400, "无法读取图片"));
            double[] wanted = thumbnail(picture);
            JSONArray frames = new JSONArray(store.read("frames.json"));
            List<JSONObject> results = new ArrayList<>();
            synchronized (store) {
                for (int i = 0; i < frames.length(); i++) {
                    JSONObject frame = frames.getJSONObject(i);
                    BufferedImage image = ImageIO.read(new java.io.File(store.dataDir, frame.getString("Image")));
                    double[] have = thumbnail(image);
                    double difference = 0;
                    for (int k = 0; k < have.length; k++) difference += Math.abs(have[k] - wanted[k]);
                    JSONObject r = store.resource(frame.getInt("ResourceId"));
                    JSONObject anilist = new JSONObject()
                            .put("title", new JSONObject().put("native", r.getString("Name")).put("romaji", r.getString("Alias")))
                            .put("synonyms", new JSONArray().put(r.getString("Alias")));
                    results.add(new JSONObject().put("anilist", anilist).put("episode", frame.getInt("Episode"))
                            .put("from", frame.getDouble("From")).put("to", frame.getDouble("To"))
                            .put("similarity", 1 - difference / have.length / 255)
                            .put("image", store.url(frame.getString("Image"))));
                }
            }
            results.sort(Comparator.comparingDouble((JSONObject o) -> -o.optDouble("similarity")));
            JSONArray result = new JSONArray();
            for (int i = 0; i < Math.min(5, results.size()); i++) result.put(results.get(i));
            return StubServer.Reply.json(new JSONObject().put("code", 200).put("result", result));
        });
    }

    private static List<JSONObject> sorted(List<JSONObject> resources, final String key) {
        List<JSONObject> copy = new ArrayList<>(resources);
        copy.sort(Comparator.comparingInt((JSONObject o) -> -o.optInt(key)));
        return copy;
    }

    private static JSONArray items(Store store, List<JSONObject> resources) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject r : resources) array.put(store.resourceItem(r));
        return array;
    }

    /** The picture as 8x8 cells of mean red, green and blue. */
    private static double[] thumbnail(BufferedImage image) {
        double[] cells = new double[8 * 8 * 3];
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y), cell = ((y * 8 / h) * 8 + x * 8 / w) * 3;
                double share = 64.0 / (w * h);
                cells[cell] += ((rgb >> 16) & 0xff) * share;
                cells[cell + 1] += ((rgb >> 8) & 0xff) * share;
                cells[cell + 2] += (rgb & 0xff) * share;
            }
        }
        return cells;
    }
}
