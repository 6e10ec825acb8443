/*
 * Part of the stand-in for the app's server: its in-memory state, seeded from the data folder
 * (resources.json, users.json, barrages.json), with the helpers that several areas share.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

public class Store {

    public final File dataDir;
    /** The server's own base URL, set when it starts; relative media paths are made absolute with it. */
    public String baseUrl = "";
    public final JSONArray resources;
    public final JSONArray users;
    /** Danmaku of every episode, seeded from barrages.json: {BelongId, BelongEpisode, UserId,
     * BarrageContent, BarrageType, BarrageColor ("#RRGGBB"), BarrageTime (ms)}. */
    public final JSONArray barrages;

    public Store(File dataDir) throws Exception {
        this.dataDir = dataDir;
        resources = new JSONArray(read("resources.json"));
        users = new JSONArray(read("users.json"));
        String seed = read("barrages.json");
        barrages = seed.isEmpty() ? new JSONArray() : new JSONArray(seed);
    }

    /** A data file's text; "" when it does not exist. */
    public String read(String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    public synchronized JSONObject resource(int id) {
        for (int i = 0; i < resources.length(); i++) {
            if (resources.optJSONObject(i).optInt("Id") == id) return resources.optJSONObject(i);
        }
        return null;
    }

    public synchronized JSONObject user(int id) {
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optInt("Id") == id) return users.optJSONObject(i);
        }
        return null;
    }

    public synchronized JSONObject userByAccount(String account) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user.optString("Account").equals(account) || user.optString("Mail").equals(account)) return user;
        }
        return null;
    }

    /** A new session token for the user, as the login hands it out. */
    public synchronized String newToken(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.put("Token", token);
        return token;
    }

    /** An absolute URL for a path of the data folder ("files/cover1.png"); absolute URLs stay. */
    public String url(String path) {
        if (path == null || path.isEmpty() || path.equals("null") || path.contains("://")) return path;
        return baseUrl + "/" + path;
    }

    /** A resource in the list shape that the app reads (Search, Classify, Init, UserLove ...). */
    public JSONObject resourceItem(JSONObject r) throws Exception {
        JSONObject item = new JSONObject();
        for (String key : new String[]{"Id", "Name", "Alias", "Author", "Category", "Area", "Popularity", "Year", "Status"}) {
            item.put(key, r.get(key));
        }
        item.put("ImgUrl", url(r.getString("ImgUrl")));
        item.put("Desc", r.getString("Description"));
        item.put("Description", r.getString("Description"));
        item.put("hasAni", r.optJSONArray("Episodes") != null && r.getJSONArray("Episodes").length() > 0);
        item.put("hasCom", r.optJSONArray("Chapters") != null && r.getJSONArray("Chapters").length() > 0);
        item.put("newestEpisode", r.optString("NewestEpisode"));
        return item;
    }

    public static JSONObject reply(int code, Object msgOrData) throws Exception {
        JSONObject json = new JSONObject().put("code", code);
        if (msgOrData instanceof String) json.put("msg", msgOrData);
        else if (msgOrData != null) json.put("data", msgOrData);
        return json;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
