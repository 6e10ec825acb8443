/*
 * Stand-in for the sjm ad SDK (com.sjm.sjmsdk), which is not served here: a plain stand-in with
 * no ads to show. Only the members that the app calls.
 */
package com.sjm.sjmsdk.ad;

import android.app.Activity;
import android.view.ViewGroup;

/** A native express ad slot. There is never an ad: loadAd() reports the error. */
public class SjmNativeExpressAd {

    private final SjmNativeExpressAdListener listener;

    public SjmNativeExpressAd(Activity activity, String posId, SjmNativeExpressAdListener listener) {
        this.listener = listener;
    }

    public SjmNativeExpressAd(Activity activity, String posId, SjmNativeExpressAdListener listener, ViewGroup container) {
        this(activity, posId, listener);
    }

    public void setSize(SjmSize size) {
    }

    /**
     * Always reports error 1001 at once on the calling thread; setSize is ignored, and no ad is
     * ever fetched.
     */
    public void loadAd() {
        listener.onSjmAdError(new SjmAdError(1001, "no ad"));
    }
}
