/*
 * Wraps a native ad from the IFLY ad SDK as an express ad. The constructor builds an IFLYNativeAd
 * with this object as its listener and sets its request parameters. loadAd fetches through
 * requestAd, and onAdLoaded keeps the returned NativeDataRef. showAd then inflates a layout, binds
 * the ad image, puts the view into the base container and reports exposure; the close button
 * clears it again through hideViews. The pricing and bidding methods read that same data, so
 * rendering relies on a load having succeeded first, because nativeDataRef is used there without a
 * null check.
 */
package ad.feed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.shu.priory.IFLYNativeAd;
import com.shu.priory.conn.NativeDataRef;
import com.shu.priory.listener.IFLYBaseAdListener;
import com.sjm.sjmdaly.R;
import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener;
import com.sjm.sjmsdk.ad.SjmSize;
import com.sjm.sjmsdk.ad.natives.SjmNativeAdContainer;
import com.sjm.sjmsdk.core.DeviceId.SjmDeviceId;

import sdk.mediation.ads.core.NativeExpressAdBase;

import org.json.JSONObject;

import sjm.xuitls.x;

public class IflyNativeExpressAd extends NativeExpressAdBase implements IFLYBaseAdListener<NativeDataRef> {
    public static final String TAG = IflyNativeExpressAd.class.getSimpleName();

    /**
     * Set only by onAdLoaded and read by rendering, pricing and bidding reports, so it stays null
     * until a load succeeds.
     */
    public NativeDataRef nativeDataRef;
    public IFLYNativeAd nativeAd;
    /**
     * Filled in by requestAd from the ad size or, failing that, the screen width in dp; zero means
     * no width has been chosen yet.
     */
    public int width = 0;

    public ImageView posterView;
    public ImageView closeView;
    public SjmNativeAdContainer adContainer;

    public IflyNativeExpressAd(Activity activity, String appId, SjmNativeExpressAdListener adListener, ViewGroup adContainer) {
        super(activity, appId, adListener, adContainer);
        if (nativeAd == null){
            nativeAd = new IFLYNativeAd(getActivity(), appId, this);
        }
        // The device id from SjmDeviceId is passed to the SDK under the "oaid" key.
        nativeAd.setParameter("oaid", SjmDeviceId.getDeviceId(getActivity()));

        nativeAd.setParameter("debug_mode", true);

        nativeAd.setParameter("bid_floor", 0.01);

    }

    @Override
    public void loadAd(){
        requestAd();
    }

    @Override
    public void onAdLoaded(NativeDataRef nativeDataRef) {
        this.nativeDataRef = nativeDataRef;
    }

    /**
     * Tells a previously loaded ad that it lost the bidding: error type 0 sends code 105 with "no
     * data", and any other type sends 101 with the SDK error code as text. If nothing was loaded,
     * nothing is reported.
     */
    @Override
    public void onAdFailed(int errorType, int errorCode, String errorMessage) {
        if (nativeDataRef != null) {
            if (errorType == 0) {
                nativeDataRef.onBiddingFailure(105, "no data");
            } else {
                nativeDataRef.onBiddingFailure(101, "" + errorCode);
            }
        }
    }


    /**
     * 渲染广告
     *
     */
    public final void renderAd(final ViewGroup adContainer){
        // Inflated with a null parent, so the view is attached only when it is added to
        // adContainer below.
        View adView = LayoutInflater.from(getActivity()).inflate(R.layout.sjm_express_view, null);  //加载自定义的xml，添加到SjmExpressAdContainer
        //初始化视图
        initAdView(adView);
        //展示视图
        showAdView();
        //设置数据
        x.image().bind(posterView, nativeDataRef.getImgUrl());
        //将adView添加到容器中
        adContainer.removeAllViews();
        // Old children are removed first so the container holds only this ad view.
        adContainer.addView(adView);
        // Exposure is reported against the poster view only after the view is attached to the
        // container.
        nativeDataRef.onExposure(posterView);
        onSjmAdShow();
    }

    @Override
    public void setAdSize(SjmSize adSize) {
        super.setAdSize(adSize);
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        super.setAutoPlay(autoPlay);
        super.autoPlay = autoPlay;
    }

    @Override
    public void applyServerConfig(JSONObject objConfig) {
        super.applyServerConfig(objConfig);
        try {
            // A non-numeric "sharing" string throws NumberFormatException, which is swallowed and
            // leaves sharing unchanged; an absent key gives 0.8.
            sharing = Float.parseFloat(objConfig.optString("sharing", "0.8"));
        } catch (Throwable e) {
        }
        try {
            // When the key is absent, the configured price defaults to 400.
            price = objConfig.optInt("price", 400);
        } catch (Throwable e) {
        }
    }

    @Override
    public int getSharedPrice() {
        // When an ad is loaded, price is overwritten with the SDK price times 100, truncated, and
        // the result is price times sharing, also truncated. For example, 2.5 becomes 250, and
        // with sharing 0.8 the result is 200. With no ad loaded, the default config gives 400 ×
        // 0.8 = 320.
        try {
            if (nativeDataRef != null) {
                Log.d("test", "adInfo.geteCPM()=" + nativeDataRef.getPrice() * 100.0);
                price = (int)(nativeDataRef.getPrice() * 100.0);
            }
        } catch (Throwable e) {

        }
        return (int) (price * sharing);
    }

    @Override
    public int getRealEcpm() {
        // Uses the same conversion as getSharedPrice but without the sharing factor. It also
        // stores the value in price, so a later getSharedPrice starts from the same number.
        try{
            if (nativeDataRef != null) {
                price = (int)(nativeDataRef.getPrice() * 100.0);
                Log.d("test", "adInfo.getRealEcpm()=" + nativeDataRef.getPrice() * 100.0);
            }
        } catch (Throwable e) {
            Log.d("test", "adInfo.getRealEcpm().e=" + e.getMessage());
        }
        return price;
    }


    @Override
    public void reportBiddingSuccess() {
        if (nativeDataRef != null)
            nativeDataRef.onBiddingSuccess();
    }

    @Override
    public void showAd() {
        super.showAd();
        // Renders into the container held by the base class.
        renderAd(super.container);
    }

    private void initAdView(View view) {
        // These lookups depend on the ids inside sjm_express_view.
        adContainer=view.findViewById(R.id.sjm_nativeAdContainer);
        posterView=view.findViewById(R.id.sjm_img_poster);
        closeView=view.findViewById(R.id.sjm_close_iv);
    }

    //展示广告，隐藏不需要显示广告
    private void showAdView(){
        adContainer.setVisibility(View.VISIBLE);
        posterView.setVisibility(View.VISIBLE);
        closeView.setVisibility(View.VISIBLE);

        // A poster click first forwards the click to the SDK data, then calls showIntroduce on it.
        posterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeDataRef.onClick(v);
                nativeDataRef.showIntroduce();
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismissAd(IflyNativeExpressAd.this);
            }
        });
    }

    public final void requestAd() {

        SjmSize adSize = super.adSize;
        if (adSize != null) {
            // Only a positive width from the ad size replaces the current width.
            if (adSize.getWidth() > 0) {
                width = adSize.getWidth();
            }
            if (adSize.getHeight() > 0) {
                adSize.getHeight();
            }
        }

        // Falls back to the screen width when no positive width was given.
        if (width == 0) {
            width = getScreenWidth(getActivity());
        }


        nativeAd.loadAd();
    }

    /**
     * Converts the pixel width to dp with rounding: 1080 px at density 2.75 gives 392.7 + 0.5,
     * truncated to 393.
     */
    public static int getScreenWidth(Context context) {
        return (int) (context.getResources().getDisplayMetrics().widthPixels
                / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Relies on renderAd having set the three view fields. It empties the base container only when
     * that container has children, and always notifies the close.
     */
    public final void hideViews(){
        adContainer.setVisibility(View.GONE);
        posterView.setVisibility(View.GONE);
        closeView.setVisibility(View.GONE);
        if (super.container.getChildCount() > 0) {
            super.container.removeAllViews();
        }
        notifyAdClosed();
    }

    /**
     * Used by the close button's listener to hide the ad that owns it.
     */
    public static void dismissAd(IflyNativeExpressAd ad){
        ad.hideViews();
    }
}
