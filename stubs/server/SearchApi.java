/*
 * Part of the stand-in for the app's server: the endpoints of search and categories.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class SearchApi {

    static final int PAGE_SIZE = 21;
    static final String ALL = "全部";

    public static void register(StubServer server) {
        final Store store = server.store;
        // /SelectResource?key=&strict=1|0: resources whose name or alias holds the key (strict: is the key).
        server.on("/SelectResource", request -> {
            String key = request.get("key", "").trim().toLowerCase();
            boolean strict = request.get("strict", "0").equals("1");
            JSONArray data = new JSONArray();
            synchronized (store) {
                for (JSONObject r : byPopularity(store)) {
                    String name = r.getString("Name").toLowerCase(), alias = r.getString("Alias").toLowerCase();
                    boolean match = strict ? name.equals(key) || alias.equals(key)
                            : !key.isEmpty() && (name.contains(key) || alias.contains(key));
                    if (match) data.put(store.resourceItem(r));
                }
            }
            return StubServer.Reply.json(data.length() == 0 ? Store.reply(201, "没有找到相关资源") : Store.reply(200, data));
        });
        // /ClassifyInit: the categories and years the resources have, space-separated, "全部" first.
        server.on("/ClassifyInit", request -> {
            TreeSet<String> categories = new TreeSet<>();
            TreeSet<Integer> years = new TreeSet<>(Collections.reverseOrder());
            synchronized (store) {
                for (JSONObject r : byPopularity(store)) {
                    categories.addAll(Arrays.asList(r.getString("Category").split(" ")));
                    years.add(r.getInt("Year"));
                }
            }
            StringBuilder year = new StringBuilder(ALL);
            for (Integer y : years) year.append(' ').append(y);
            return StubServer.Reply.json(Store.reply(200, null)
                    .put("category", ALL + " " + String.join(" ", categories)).put("year", year.toString()));
        });
        // /Classify?category=&area=&year=&page=: the matching resources, most popular first, 21 a page.
        server.on("/Classify", request -> {
            String category = request.get("category", ALL), area = request.get("area", ALL), year = request.get("year", ALL);
            int page = request.getInt("page", 0);
            List<JSONObject> matches = new ArrayList<>();
            JSONArray data = new JSONArray();
            synchronized (store) {
                for (JSONObject r : byPopularity(store)) {
                    if ((category.equals(ALL) || Arrays.asList(r.getString("Category").split(" ")).contains(category))
                            && (area.equals(ALL) || r.getString("Area").equals(area))
                            && (year.equals(ALL) || String.valueOf(r.getInt("Year")).equals(year))) {
                        matches.add(r);
                    }
                }
                for (int i = page * PAGE_SIZE; i >= 0 && i < matches.size() && i < (page + 1) * PAGE_SIZE; i++) {
                    data.put(store.resourceItem(matches.get(i)));
                }
            }
            return StubServer.Reply.json(Store.reply(200, data));
        });
    }

    /** The store's resources, most popular first (ties by Id). */
    static List<JSONObject> byPopularity(Store store) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < store.resources.length(); i++) list.add(store.resources.optJSONObject(i));
        list.sort((a, b) -> a.optInt("Popularity") != b.optInt("Popularity")
                ? b.optInt("Popularity") - a.optInt("Popularity") : a.optInt("Id") - b.optInt("Id"));
        return list;
    }
}
