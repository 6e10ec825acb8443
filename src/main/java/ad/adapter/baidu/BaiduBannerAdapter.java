/*
 * Shows a banner from the Baidu ad SDK inside the container passed at construction and forwards
 * the SDK's callbacks to the base banner class as loaded, shown, clicked, closed and error events.
 * The banner's height comes from the screen width and a width:height ratio. For a custom ratio to
 * take effect, setExtendParams must run before loadAd, because addBannerView reads sizeWidth and
 * sizeHeight when it builds the layout.
 */
package ad.adapter.baidu;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.sdk.api.AdView;
import com.baidu.mobads.sdk.api.AdViewListener;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmBannerAdListener;

import org.json.JSONObject;

import ad.base.BaseBannerAd;
import ad.base.BiddingAd;

public class BaiduBannerAdapter extends BaseBannerAd implements AdViewListener, BiddingAd {

    public static final String bannerLogTag = "a";
    /**
     * Default ratio 20:3, which either value in the extend params can replace; only sizeHeight /
     * sizeWidth is used, so 3 / 20 makes the banner 0.15 times as high as it is wide.
     */
    public float sizeWidth = 20;
    public float sizeHeight = 3;

    public BaiduBannerAdapter(Activity atv, String posId, SjmBannerAdListener listener) {
        this(atv, posId, listener, null);
    }


    public BaiduBannerAdapter(Activity atv, String posId, SjmBannerAdListener listener, ViewGroup bannerViewContainer) {
        super(atv, posId, listener, bannerViewContainer);
    }

    @Override
    public void loadAd() {

        // Without a container the call does nothing and no listener event fires.
        if (adContainer != null) {
            addBannerView();
        }
    }

    @Override
    public void onAdStatus(int adStatus) {
        super.onAdStatus(adStatus);

    }

    @Override
    public void setExtendParams(JSONObject jsonObject) {
        // If jsonObject is null or lacks size_w, getInt throws and the catch keeps both defaults;
        // if only size_h is missing, sizeWidth has already changed while sizeHeight keeps its old
        // value.
        this.extendParams = jsonObject;
        try {
            sizeWidth = extendParams.getInt("size_w");
            sizeHeight = extendParams.getInt("size_h");
            Log.i(bannerLogTag, "setExtendParams");
        } catch (Exception e) {

        }
    }

    @Override
    public void onAdClick(JSONObject obj) {
        super.onSjmAdClicked();
    }

    @Override
    public void onAdClose(JSONObject json) {
        super.onSjmAdClosed();
    }

    @Override
    public void onAdFailed(String reason) {
        // The SDK gives only a text reason, so the fixed code 10000 is reported with it.
        super.onSjmAdError(new SjmAdError(10000, reason));
    }

    @Override
    public void onAdReady(AdView adView) {
        super.onSjmAdLoaded();
    }

    @Override
    public void onAdShow(JSONObject object) {
        super.onSjmAdShow();
    }

    @Override
    public void onAdSwitch() {

    }


    public final void addBannerView() {

        AdView adView = new AdView(getActivity(), posId);

        adView.setListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        // The shorter screen side is used so the width fits in either orientation. Example: on a
        // 1080×2340 screen adWidth is 1080, and the default 3/20 ratio gives adHeight 162.
        int adWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int adHeight = (int) (sizeHeight / sizeWidth * adWidth);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // A new load replaces the banner an earlier load added.
        adContainer.removeAllViews();
        adContainer.addView(adView, params);
    }
}
