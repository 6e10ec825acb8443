/*
 * Shows a short toast on the fragment's activity saying the schedule could not be fetched.
 */
package com.dortatro.cain.fragment;

import android.widget.Toast;

public class FetchFailedRunnable implements Runnable {

    public final ScheduleCallback callback;

    public FetchFailedRunnable(ScheduleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.fragment.getActivity(), "获取排期表失败", Toast.LENGTH_SHORT).show();
    }
}
