/*
 * Stand-in for the sjm ad SDK (com.sjm.sjmsdk), which is not served here: a plain stand-in with
 * no ads to show. Only the members that the app calls.
 */
package com.sjm.sjmsdk.ad;

import android.app.Activity;

/**
 * A reward video slot. By default there is no ad: loadAd() reports the error. Only a test may
 * call {@link #setAdAvailableForTest}, after which an ad loads, plays to the end and rewards.
 */
public class SjmRewardVideoAd {

    private static boolean adAvailable;
    private final String posId;
    private final SjmRewardVideoAdListener listener;

    public SjmRewardVideoAd(Activity activity, String posId, SjmRewardVideoAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public static void setAdAvailableForTest(boolean available) {
        adAvailable = available;
    }

    public void setUserId(String userId) {
    }

    public void setRewardName(String rewardName) {
    }

    public void setRewardAmount(int rewardAmount) {
    }

    /**
     * Every callback runs at once on the calling thread, and the user ID, reward name and amount
     * setters change nothing.
     */
    public void loadAd() {
        if (!adAvailable) {
            listener.onSjmAdError(new SjmAdError(1001, "no ad"));
            return;
        }
        listener.onSjmAdVideoCached();
        listener.onSjmAdLoaded(posId);
    }

    /**
     * Runs the whole show in one go, with a fresh trade ID shared by the trade ID and reward
     * calls; the activity argument is ignored.
     */
    public void showAD(Activity activity) {
        String tradeId = Long.toHexString(System.nanoTime());
        listener.onSjmAdShow();
        listener.onSjmAdExpose();
        listener.onSjmAdVideoComplete();
        listener.onSjmAdTradeId(tradeId, posId, true);
        listener.onSjmAdReward(tradeId, posId);
        listener.onSjmAdClose();
    }
}
