/*
 * Posted by ParseScheduleRunnable once pages exist, it highlights and pages to the
 * ScheduleCallback's day.
 */
package com.dortatro.cain.fragment;

public class RefreshScheduleRunnable implements Runnable {

    public final ParseScheduleRunnable parse;

    public RefreshScheduleRunnable(ParseScheduleRunnable parse) {
        this.parse = parse;
    }

    @Override
    public void run() {
        parse.callback.fragment.showDay(parse.callback.day);
    }
}
