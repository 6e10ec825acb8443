/*
 * Runs on the UI thread with the raw schedule response and turns each element of its "rootData"
 * array into a list of ResourceBean objects. Each list goes into the fragment's scheduleByDay map.
 * Once every day is parsed, it attaches the pager adapter and posts a RefreshScheduleRunnable to
 * select the callback's day. Any parse failure falls back to the failure toast.
 */
package com.dortatro.cain.fragment;

import android.os.Handler;

import app.comic.model.ResourceBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseScheduleRunnable implements Runnable {

    public final ScheduleCallback callback;
    public final String body;

    public ParseScheduleRunnable(ScheduleCallback callback, String body) {
        this.callback = callback;
        this.body = body;
    }

    @Override
    public void run() {
        try {
            // The body must be a JSON object whose "rootData" array holds one object per day, each
            // with its own "data" array of resources.
            JSONArray list = new JSONObject(body).getJSONArray("rootData");
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                JSONArray data = obj.getJSONArray("data");
                List<ResourceBean> beans = new ArrayList<>();
                for (int j = 0; j < data.length(); j++) {
                    JSONObject info = data.getJSONObject(j);
                    // A missing key or wrong type throws and skips to the catch below. The
                    // remaining entries are left unparsed, the adapter is never attached and the
                    // failure toast is shown.
                    ResourceBean e = new ResourceBean(info.getString("Name"), info.getString("Alias"),
                            info.getString("Author"), info.getString("ImgUrl"), info.getString("Desc"),
                            info.getString("Category"), info.getInt("Popularity"), info.getInt("Year"),
                            info.getString("Area"), info.getInt("Id"));
                    e.setHasAni(info.getBoolean("hasAni"));
                    e.setHasCom(info.getBoolean("hasCom"));
                    e.setStatus(info.getInt("Status"));
                    e.setNewestEpisode(info.getString("newestEpisode"));
                    beans.add(e);
                }
                // The key is the zero-based index i, the same number ScheduleAdapter uses as the
                // page position, so rootData[0] becomes page 0, which showDay calls day 1.
                callback.fragment.scheduleByDay.put(i, beans);
            }
            // The adapter's page count is the map size, so attaching it only after the loop gives
            // one page per parsed day.
            callback.fragment.pager.setAdapter(callback.fragment.adapter);
            // The Handler binds to this (UI) thread's looper, and showDay runs 100 ms later, after
            // the adapter has been set.
            new Handler().postDelayed(new RefreshScheduleRunnable(this), 100);

        } catch (Exception e) {
            e.printStackTrace();
            // Called directly rather than posted, since this already runs on the UI thread.
            new FetchFailedRunnable(callback).run();
        }
    }
}
