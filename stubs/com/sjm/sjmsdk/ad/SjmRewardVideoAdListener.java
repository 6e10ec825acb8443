/*
 * Stand-in for the sjm ad SDK (com.sjm.sjmsdk), which is not served here: a plain stand-in with
 * no ads to show. Only the members that the app calls.
 */
package com.sjm.sjmsdk.ad;

public interface SjmRewardVideoAdListener {
    void onSjmAdLoaded(String posId);

    void onSjmAdShowError(SjmAdError error);

    void onSjmAdExpose();

    void onSjmAdError(SjmAdError error);

    void onSjmAdClose();

    void onSjmAdVideoCached();

    void onSjmAdShow();

    void onSjmAdVideoComplete();

    void onSjmAdReward(String tradeId, String posId);

    void onSjmAdClick();

    void onSjmAdTradeId(String tradeId, String posId, boolean valid);
}
