/*
 * Wraps a Baidu express interstitial for the base interstitial class. The SDK object is created
 * once in the constructor and reused, each load resets the show-once flag, and cache success, not
 * onADLoaded, is what reports the ad as loaded. The adapter also takes part in bidding: it reads
 * the SDK's eCPM string as its price and reports a win with that price, or a loss with the
 * winner's price and network code.
 */
package ad.adapter.baidu;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener;

import java.util.HashMap;

import ad.base.BaseInterstitialAd;

public class BaiduExpressInterstitialAdapter extends BaseInterstitialAd implements ExpressInterstitialListener {
    public ExpressInterstitialAd expressAd;
    /**
     * Set on the first show and cleared by loadExpressAd, so each loaded ad is shown at most once
     * and later calls report it as already shown.
     */
    public boolean shown;

    public BaiduExpressInterstitialAdapter(Activity atv, String posId, SjmInterstitialAdListener listener) {
        super(atv, posId, listener);
        expressAd = new ExpressInterstitialAd(getActivity(), posId);
        expressAd.setLoadListener(this);
    }
    /**
     * Maps a network name to the numeric code sent with a bidding loss: "gdt" gives 2, "BD" gives
     * 9, and any unlisted name gives 10. adn must not be null, since equals is called on it.
     */
    public final int getAdnCode(String adn) {
        int adCode = 10;//其他
        if (adn.equals("TT") || adn.equals("csjbd")) {
            adCode = 1;//头条、穿山甲、穿山甲百度
        } else if (adn.equals("ks")) {
            adCode = 3;
        } else if (adn.equals("gdt")) {
            adCode = 2;
        } else if (adn.equals("sig")) {
            adCode = 4;
        } else if (adn.equals("BD")) {
            adCode = 9;//百度
        }
        return adCode;
    }
    @Override
    public void loadAd() {
        loadExpressAd();
    }

    @Override
    public void reportBiddingFail(int type, int ecpm, String adn) {
        if (expressAd != null) {
            HashMap<String, Object> biddingParms = new HashMap<>();
            biddingParms.put("ecpm", ecpm);
            biddingParms.put("adn", getAdnCode(adn));
            String reason = "202";
            // Only type 0 selects reason "100"; every other type sends "202".
            if (type == 0) {
                reason = "100";
            }
            expressAd.biddingFail(reason, biddingParms);
        }
    }

    @Override
    public void showAd(Activity atv) {
        if (expressAd != null && expressAd.isReady()) {
            if (!shown) {
                shown = true;
                expressAd.show(atv);
            } else {
                onAdAlreadyShown();
            }
        } else {
            onAdNotReady();
        }
    }

    @Override
    public int getBidPrice() {
        Log.d("test", "bd.mPrice=" + expressAd.getECPMLevel());
        // With no eCPM string the last cached price is scaled instead. Example: "123.7" with
        // priceRatio 0.9 caches 123 in ecpmPrice and returns 111, while "0" or a negative value
        // falls back to the cached price.
        if (TextUtils.isEmpty(expressAd.getECPMLevel())) {
            return (int) (ecpmPrice * priceRatio);
        }
        double mPrice = Double.parseDouble(expressAd.getECPMLevel());
        if (mPrice > 0) {
            ecpmPrice = (int) mPrice;
            return (int) (mPrice * priceRatio);
        } else {
            return (int) (ecpmPrice * priceRatio);
        }
    }

    @Override
    public int getRawPrice() {
        // Unlike getBidPrice, this does not update ecpmPrice, and a parsed zero or negative value
        // is returned as is.
        if (TextUtils.isEmpty(expressAd.getECPMLevel())) {
            return ecpmPrice;
        }
        return (int) Double.parseDouble(expressAd.getECPMLevel());
    }

    @Override
    public void onADExposed() {
        super.onSjmAdShow();
    }

    @Override
    public void onADExposureFailed() {

    }

    @Override
    public void onADLoaded() {

    }

    @Override
    public void onAdCacheFailed() {

    }

    @Override
    public void onAdCacheSuccess() {
        super.onSjmAdLoaded();
    }

    @Override
    public void onAdClick() {
        super.onSjmAdClicked();
    }

    @Override
    public void onAdClose() {
        super.notifyAdClosed();
    }

    @Override
    public void onAdFailed(int errorCode, String reason) {
        super.onSjmAdError(new SjmAdError(errorCode, reason));
        Log.d("main", "onAdFailed");
    }

    @Override
    public void onLpClosed() {

    }

    @Override
    public void onNoAd(int errorCode, String reason) {
        // Both no fill and a load failure reach the listener as errors carrying the SDK's own
        // code.
        super.onSjmAdError(new SjmAdError(errorCode, reason));
        Log.d("main", "onAdFailed");
    }

    @Override
    public void onVideoDownloadFailed() {

    }

    @Override
    public void onVideoDownloadSuccess() {

    }

    @Override
    public void reportBiddingSuccess() {
        if (expressAd != null) {
            // The win is reported with the unscaled price, sent as a decimal string.
            expressAd.biddingSuccess(getRawPrice() + "");
        }
    }

    @Override
    public void show() {
        showAd(getActivity());
    }

    public final void loadExpressAd() {
        shown = false;
        expressAd.load();
    }
}
