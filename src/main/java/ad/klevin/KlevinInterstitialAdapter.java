/*
 * Loads and shows one Klevin interstitial per load. loadAd requests one ad for the position id
 * parsed from appId and resets isShown. The load callback stores the ad, and a failed load goes to
 * onSjmAdError. showAd shows the ad only if it is present, still valid and not shown yet,
 * registering this object as its listener just before showing.
 */
package ad.klevin;

import android.app.Activity;

import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;

import sdk.mediation.ads.core.BaseInterstitialAd;

public class KlevinInterstitialAdapter extends BaseInterstitialAd implements InterstitialAd.InterstitialAdListener, InterstitialAd.InterstitialAdLoadListener  {
    public static final String TAG = KlevinInterstitialAdapter.class.getSimpleName();
    public InterstitialAd interstitialAd;
    public InterstitialAdRequest.Builder requestBuilder;

    public boolean isShown;

    public KlevinInterstitialAdapter(Activity activity, String appId, SjmInterstitialAdListener adListener) {
        super(activity, appId,adListener);
        requestBuilder = new InterstitialAdRequest.Builder();
        // appId must parse as a long, or the constructor throws NumberFormatException.
        requestBuilder.setAdCount(1).setPosId(Long.parseLong(appId));
    }

    @Override
    public void loadAd() {
        InterstitialAd.load(requestBuilder.build(), this);
        // Reset on every load so that the next loaded ad can be shown exactly once.
        isShown = false;
    }

    @Override
    public void onAdLoadSucceed(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void onAdLoadFailed(int errorCode, String errorMessage) {
        onSjmAdError(new SjmAdError(errorCode, errorMessage));
    }

    @Override
    public void showOnActivity(Activity activity) {
        showAd();
    }

    @Override
    public void showAd() {
        if (interstitialAd != null && interstitialAd.isValid()) {
            // A second show of the same ad goes to onAdAlreadyShown, and a missing or invalid ad
            // goes to onAdNotReady.
            if (!isShown) {
                interstitialAd.setListener(this);
                interstitialAd.show();
                isShown = true;
            } else {
                onAdAlreadyShown();
            }
        } else {
            onAdNotReady();
        }
    }
}
