/*
 * OkHttp callback for the schedule request. Its methods run off the UI thread, so each hands its
 * work to the fragment's activity through runOnUiThread. The day it carries is the tab to select
 * once parsing is done.
 */
package com.dortatro.cain.fragment;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ScheduleCallback implements Callback {

    public final SchedulingFragment fragment;
    public final int day;

    public ScheduleCallback(SchedulingFragment fragment, int day) {
        this.fragment = fragment;
        this.day = day;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A null activity means the fragment is no longer attached, so there is no UI thread to
        // post to and the result is dropped.
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(new FetchFailedRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (fragment.getActivity() == null) {
            return;
        }
        // Reading the body is blocking I/O, so it is done here on the callback thread; only the
        // resulting string crosses to the UI thread.
        final String result = response.body().string();
        fragment.getActivity().runOnUiThread(new ParseScheduleRunnable(this, result));
    }
}
