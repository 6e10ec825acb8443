/*
 * Adapts a Baidu full-screen video ad to the base full-screen class. The SDK object is built once
 * in the constructor with this adapter as its listener, and load and show call straight into it.
 * SDK callbacks become loaded, shown, clicked, closed, video-cached, video-complete and error
 * events. Bid prices are read from the SDK's eCPM string, scaled by priceRatio for bids and sent
 * unscaled when the bid is won.
 */
package ad.adapter.baidu;

import android.app.Activity;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.FullScreenVideoAd;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmFullScreenVideoAdListener;

import java.util.HashMap;

import ad.base.BaseFullScreenAd;

public class BaiduFullScreenVideoAdapter extends BaseFullScreenAd implements FullScreenVideoAd.FullScreenVideoAdListener {
    public FullScreenVideoAd fullScreenAd;

    public BaiduFullScreenVideoAdapter(Activity atv, String posId, SjmFullScreenVideoAdListener listener) {
        super(atv, posId, listener);
        fullScreenAd = new FullScreenVideoAd(getActivity(), posId, this);

    }

    /**
     * "ks" gives 3, "sig" gives 4 and unknown names give 10; a null adn throws, because equals is
     * called on it.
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
        loadFullScreenAd();
    }

    @Override
    public void reportBiddingFail(int type, int ecpm, String adn) {
        if (fullScreenAd != null) {
            HashMap<String, Object> biddingParms = new HashMap<>();
            biddingParms.put("ecpm", ecpm);
            biddingParms.put("adn", getAdnCode(adn));
            String reason = "202";
            if (type == 0) {
                reason = "100";
            }
            fullScreenAd.biddingFail(reason, biddingParms);
        }
    }

    @Override
    public int getBidPrice() {
        // An empty eCPM uses the cached price. A positive parsed value is cached after truncation:
        // "88.5" stores 88 and, with priceRatio 1, returns 88.
        if (TextUtils.isEmpty(fullScreenAd.getECPMLevel())) {
            return (int) (ecpmPrice * priceRatio);
        }
        double mPrice = Double.parseDouble(fullScreenAd.getECPMLevel());
        if (mPrice > 0) {
            ecpmPrice = (int) mPrice;
            return (int) (mPrice * priceRatio);
        } else {
            return (int) (ecpmPrice * priceRatio);
        }
    }

    @Override
    public int getRawPrice() {
        if (TextUtils.isEmpty(fullScreenAd.getECPMLevel())) {
            return ecpmPrice;
        }
        return (int) Double.parseDouble(fullScreenAd.getECPMLevel());
    }

    @Override
    public void onAdClick() {
        onSjmAdClicked();
    }

    @Override
    public void onAdClose(float progress) {
        // The playback progress passed at close is not used.
        notifyAdClosed();
    }

    @Override
    public void onAdFailed(String reason) {
        // Failures carry only a reason, so each one is reported with code 10000.
        onSjmAdError(new SjmAdError(10000, reason));
    }

    @Override
    public void onAdLoaded() {
        super.onSjmAdLoaded();
    }

    @Override
    public void onAdShow() {
        onSjmAdShow();
    }

    @Override
    public void onAdSkip(float progress) {

    }

    @Override
    public void onVideoDownloadFailed() {

    }

    @Override
    public void onVideoDownloadSuccess() {
        super.onSjmVideoCached();
    }

    @Override
    public void reportBiddingSuccess() {
        if (fullScreenAd != null) {
            fullScreenAd.biddingSuccess(getRawPrice() + "");
        }
    }

    @Override
    public void playCompletion() {
        notifyVideoComplete();
    }

    @Override
    public void show() {
        // There is no readiness or show-once check here; each call goes straight to the SDK's
        // show.
        if (fullScreenAd != null) {
            fullScreenAd.show();
        } else {
            onAdNotReady();
        }
    }

    public final void loadFullScreenAd() {
        fullScreenAd.load();
    }
}
