package ad.gromore;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAd;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdListener;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmSplashAdListener;

import sdk.mediation.core.base.BaseSplashAd;
import sdk.mediation.core.util.ScreenUtils;

import org.json.JSONObject;

/**
 * This object is both the show listener and the load callback for splashAd.
 */
public class GromoreSplashAd extends BaseSplashAd implements GMSplashAdListener, GMSplashAdLoadCallback {
    public GMSplashAd splashAd;

    /**
     * timeout is in seconds; loadSplash multiplies it by 1000, so 5 becomes 5000 ms.
     */
    public GromoreSplashAd(Activity activity, SjmSplashAdListener adListener, String mediaId, int timeout) {
        super(activity, adListener,mediaId,timeout);
        splashAd = new GMSplashAd(activity, mediaId);
        splashAd.setAdSplashListener(this);
    }


    @Override
    public void loadAd() {
        super.loadAd();
        loadSplash();
    }

    @Override
    public void notifyBiddingFailure(int lossReason, int winPrice, String message) {
    }

    @Override
    public void showInContainer(ViewGroup adContainer) {
        // This starts a fresh load; the ad is shown from onSplashAdLoadSuccess unless fetchOnly is
        // set.
        super.showInContainer(adContainer);
        loadSplash();
    }

    @Override
    public void showSplashInContainer(ViewGroup adContainer) {
        // Shows an ad that is already loaded, without requesting a new one.
        super.showInContainer(adContainer);
        showSplash();
    }

    @Override
    public void release() {

    }

    public final void showSplash() {
        if (null != splashAd) {
            splashAd.showAd(container);
        }
    }

    public final void loadSplash() {
        // The slot asks for an image the size of the whole screen of the host activity.
        int width = ScreenUtils.getScreenWidth(getHostActivity());
        int height = ScreenUtils.getScreenHeight(getHostActivity());
        GMAdSlotSplash adSlot = new GMAdSlotSplash.Builder()
                .setImageAdSize(width, height)
                .setTimeOut(timeout * 1000)
                .build();
        splashAd.loadAd(adSlot, this);
    }

    @Override
    public void onAdClicked() {
        super.onSjmAdClicked();
    }

    @Override
    public void onAdDismiss() {
        super.onSjmAdDismissed();
    }

    @Override
    public void onAdLoadTimeout() {
        super.onSjmAdTimeOut();
    }

    @Override
    public void onAdShow() {
        super.onSjmAdShow();
    }

    @Override
    public void onAdShowFail(@NonNull AdError adError) {
        super.onSjmAdError(new SjmAdError(adError.code, adError.message));
    }

    @Override
    public void onAdSkip() {
        super.onSjmAdSkip();
    }

    @Override
    public void onSplashAdLoadFail(@NonNull AdError adError) {
        super.onSjmAdError(new SjmAdError(adError.code, adError.message));
    }

    @Override
    public void onSplashAdLoadSuccess() {
        if(splashAd==null){
            super.onSjmAdError(new SjmAdError(99879, "没有拉取到广告"));
        }else {
            super.onSjmAdLoaded();
            // With fetchOnly the ad is only loaded and waits for showSplashInContainer to display
            // it.
            if (!fetchOnly) {
                showSplash();
            }
        }
    }

    @Override
    public int getPrice() {
        return price;
    }

    @Override
    public int getEcpm() {
        // For example, price 200 with sharing 0.8 gives 160; the cast truncates toward zero.
        return (int) (price * sharing);
    }
    @Override
    public void parseConfig(JSONObject jsonObject) {
        super.parseConfig(jsonObject);
        try {
            // Defaults are sharing 0.8 and price 200; an unparsable sharing keeps the previous
            // value.
            sharing = Float.parseFloat(jsonObject.optString("sharing", "0.8"));
        }catch (Throwable e){}
        try {
            price = jsonObject.optInt( "price",200);
        }catch (Throwable e){}
    }

}
