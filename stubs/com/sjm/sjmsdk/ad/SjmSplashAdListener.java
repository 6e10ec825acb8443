/*
 * Stand-in for the sjm ad SDK (com.sjm.sjmsdk), which is not served here: a plain stand-in with
 * no ads to show. Only the members that the app calls.
 */
package com.sjm.sjmsdk.ad;

public interface SjmSplashAdListener {
    void onSjmAdLoaded();

    void onSjmAdClicked();

    void onSjmAdDismissed();

    void onSjmAdError(SjmAdError error);

    void onSjmAdTickOver();

    void onSjmAdShow();

    void onSjmAdLoadTimeOut();
}
