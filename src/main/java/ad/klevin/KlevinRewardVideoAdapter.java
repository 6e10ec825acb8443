/*
 * Loads and shows a Klevin rewarded video. loadAd clears isLoaded and requests one ad with the
 * given mute setting, a reward time of 30 and the parsed position id; success stores the ad and
 * sets isLoaded. Both show methods pass through isReady, register this object as listener, show
 * the ad and call afterAdShow. isLoaded is not cleared after showing, so the same ad can be shown
 * again until the next loadAd.
 */
package ad.klevin;

import android.app.Activity;

import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmRewardVideoAdListener;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;

import sdk.mediation.ads.adapters.base.RewardAdBase;

public class KlevinRewardVideoAdapter extends RewardAdBase implements RewardAd.RewardAdListener, RewardAd.RewardAdLoadListener {

    public RewardAdRequest.Builder requestBuilder;
    public RewardAd rewardAd;
    public boolean isLoaded = false;
    public KlevinRewardVideoAdapter(Activity activity, String appId, SjmRewardVideoAdListener adListener,boolean muted) {
        super(activity, appId,adListener,muted);
        requestBuilder = new RewardAdRequest.Builder();
        requestBuilder.autoMute(muted).setRewardTime(30).setPosId(Long.parseLong(appId)).setAdCount(1);
    }



    @Override
    public void showAd() {
        if (isReady()) {
            rewardAd.setListener(this);
            rewardAd.show();
            afterAdShow();
        }
    }

    @Override
    public void showOnActivity(Activity activity) {
        if (isReady()) {
            rewardAd.setListener(this);
            rewardAd.show();
            afterAdShow();
        }
    }

    /**
     * When nothing is loaded, it reports error 999001 with a message asking for a successful load
     * before showing, and returns false.
     */
    public final boolean isReady() {
        if (!isLoaded || rewardAd == null) {
            onSjmAdError(new SjmAdError(999001, "成功加载广告后再进行广告展示！"));
            return false;
        }
        return true;
    }

    @Override
    public void loadAd() {
        // Cleared before the request, so a show between the request and its callback fails instead
        // of showing the previous ad.
        isLoaded = false;
        RewardAd.load(requestBuilder.build(), this);
    }

    @Override
    public void onAdLoadSucceed(RewardAd rewardAd) {
        this.rewardAd = rewardAd;
        isLoaded = true;
    }

    @Override
    public void onAdLoadFailed(int errorCode, String errorMessage) {
        onSjmAdError(new SjmAdError(errorCode, errorMessage));
    }

}
