/*
 * Stand-in for the sjm ad SDK (com.sjm.sjmsdk), which is not served here: a plain stand-in with
 * no ads to show. Only the members that the app calls.
 */
package com.sjm.sjmsdk.ad;

import android.app.Activity;
import android.view.ViewGroup;

/** A splash ad slot. There is never an ad: fetchAndShowIn() reports the error. */
public class SjmSplashAd {

    private final SjmSplashAdListener listener;

    public SjmSplashAd(Activity activity, SjmSplashAdListener listener, String posId, int fetchDelay) {
        this.listener = listener;
    }

    /**
     * Always reports error 1001 at once; the container and fetch delay are ignored.
     */
    public void fetchAndShowIn(ViewGroup container) {
        listener.onSjmAdError(new SjmAdError(1001, "no ad"));
    }
}
