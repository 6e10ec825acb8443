/*
 * Adapts a Baidu interstitial ad. Each loadAd builds a new SDK object, registers this adapter as
 * its listener and loads it. The SDK's ready, present, click, dismiss and failure callbacks become
 * the base class's loaded, shown, clicked, closed and error events, and showAd shows each loaded
 * ad at most once.
 */
package ad.adapter.baidu;

import android.app.Activity;
import android.util.Log;

import com.baidu.mobads.sdk.api.InterstitialAd;
import com.baidu.mobads.sdk.api.InterstitialAdListener;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener;

import org.json.JSONObject;

import ad.base.BaseInterstitialAd;
import ad.base.BiddingAd;

public class BaiduInterstitialAdapter extends BaseInterstitialAd implements InterstitialAdListener, BiddingAd {

    public InterstitialAd interstitialAd;
    public boolean shown;

    public BaiduInterstitialAdapter(Activity atv, String posId, SjmInterstitialAdListener listener) {
        super(atv, posId, listener);
    }

    @Override
    public void loadAd() {
        Log.d("main", "loadAd,posId=" + posId);
        // Because the SDK object is created here, calling showAd before the first load finds it
        // null and reports the ad as not ready.
        interstitialAd = new InterstitialAd(getActivity(), posId);
        interstitialAd.setListener(this);
        loadInterstitial();
    }

    @Override
    public void showAd(Activity atv) {
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            if (!shown) {
                shown = true;
                interstitialAd.showAd();
            } else {
                onAdAlreadyShown();
            }

        } else {
            onAdNotReady();
        }
    }

    /**
     * Extend parameters are ignored for this ad type.
     */
    @Override
    public void setExtendParams(JSONObject jsonObject) {

    }

    @Override
    public void onAdClick(InterstitialAd ad) {
        super.onSjmAdClicked();
    }

    @Override
    public void onAdDismissed() {
        super.notifyAdClosed();
        Log.d("main", "onAdDismissed");
    }

    @Override
    public void onAdFailed(String reason) {
        super.onSjmAdError(new SjmAdError(10000, reason));
        Log.d("main", "onAdFailed");
    }

    @Override
    public void onAdPresent() {
        super.onSjmAdShow();
        Log.d("main", "onAdPresent");
    }

    @Override
    public void onAdReady() {
        super.onSjmAdLoaded();
        Log.d("main", "onAdReady");
    }

    @Override
    public void show() {
        showAd(getActivity());
    }

    public final void loadInterstitial() {
        // Cleared before loading so that the new ad can be shown once.
        shown = false;
        interstitialAd.loadAd();
    }
}
