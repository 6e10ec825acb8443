/*
 * Turns a Baidu feed ad into an interstitial. loadNativeAd requests feed ads with fixed request
 * extras, onNativeLoad keeps the first response, and showAd builds a custom view from its title,
 * description, logo and main image and shows that view in a dialog. Exposure and clicks come from
 * the SDK's interaction listener on the frame layout, and the close button dismisses the dialog
 * and reports the ad closed. Load and render problems reach the listener as errors. showAd needs a
 * prior successful load, and the fields adView and dialog carry the current view and dialog
 * between the image callback and the close button.
 */
package ad.adapter.baidu;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.XAdNativeResponse;
import com.sjm.sjmdaly.R;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener;
import com.sjm.sjmsdk.utils.SjmCommonDialog;

import java.util.ArrayList;
import java.util.List;

import sjm.xuitls.x;

import ad.base.BaseInterstitialAd;
import image.loader.callback.ImageLoadCallback;
import image.loader.callback.ImageLoadResult;

public class BaiduNativeFeedAdapter extends BaseInterstitialAd implements BaiduNativeManager.FeedAdListener {

    public static final String feedLogTag = "e";
    /**
     * Replaced by each showAd call that finds a loaded ad; the dialog built after the image loads
     * wraps whichever view is stored here at that moment.
     */
    public View adView;
    public SjmCommonDialog dialog;
    public BaiduNativeManager nativeManager;
    /**
     * Set only by onNativeLoad; showAd does nothing while it is null.
     */
    public XAdNativeResponse nativeAd;

    public BaiduNativeFeedAdapter(Activity atv, String posId, SjmInterstitialAdListener listener) {
        super(atv, posId, listener);
    }

    public static String getLogTag() {
        return feedLogTag;
    }

    @Override
    public void loadAd() {
        loadNativeAd();
    }



    @Override
    public void onLpClosed() {

    }

    @Override
    public void onNativeFail(int errorCode, String reason) {
        onSjmAdError(new SjmAdError(errorCode, reason));
    }

    @Override
    public void onNativeLoad(List<NativeResponse> list) {
        // Only the first response is kept and any others in the list are dropped. It is cast to
        // XAdNativeResponse, the type on which the interaction and privacy listeners below are
        // registered.
        Log.d("main", "SjmBdNativeExpress.listsize=" + list.size());
        if (list.size() > 0) {
            nativeAd = (XAdNativeResponse) list.get(0);
            onSjmAdLoaded();
        } else {
            // An empty list is reported as a load failure with code 10500.
            onSjmAdError(new SjmAdError(10500, "广告数据为空"));
        }
    }

    @Override
    public void onNoAd(int errorCode, String reason) {
        onSjmAdError(new SjmAdError(errorCode, reason));
    }

    @Override
    public void onVideoDownloadFailed() {
        onSjmAdError(new SjmAdError(10000, "视频下载失败"));
    }

    @Override
    public void onVideoDownloadSuccess() {

    }

    @Override
    public void show() {
        showAd(getActivity());
    }

    @Override
    public void showAd(final Activity atv) {
        Log.d("test", "onShowAd");
        // Without a loaded ad nothing is shown and no listener event fires.
        if (nativeAd == null) {
            return;
        }

        adView = LayoutInflater.from(atv).inflate(R.layout.sjm_bd_feed_native_ad, null, false);
        TextView titleView = adView.findViewById(R.id.sjm_native_title);
        TextView textView = adView.findViewById(R.id.sjm_native_text);
        ImageView logoView = adView.findViewById(R.id.sjm_native_baidulogo);
        ImageView nativeImage = adView.findViewById(R.id.sjm_native_main_image);
        ImageButton closeButton = adView.findViewById(R.id.sjm_button_close);
        FrameLayout frameLayout = adView.findViewById(R.id.sjm_bd_fl);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the dialog created in showDialog, drops the reference to it and reports
                // the close to the listener.
                dialog.cancel();
                dialog = null;
                notifyAdClosed();
            }
        });
        titleView.setText(nativeAd.getTitle());
        textView.setText(nativeAd.getDesc());
        // Without a main image URL the ad is reported as an error before any image is bound or any
        // interaction is registered, so nothing is shown.
        if (TextUtils.isEmpty(nativeAd.getImageUrl())) {
            onSjmAdError(new SjmAdError(10500, "广告素材为空"));
            return;
        }
        Log.d("test", "nativeExpressAD.getImageUrl()=" + nativeAd.getImageUrl());
        x.image().bind(logoView, nativeAd.getBaiduLogoUrl());
        // The dialog is only shown once the main image has loaded
        x.image().bind(nativeImage, nativeAd.getImageUrl(), new ImageLoadCallback() {
            // The loaded drawable is not used; the dialog wraps the whole adView inflated above.
            public void showDialog(Drawable drawable) {
                dialog = new SjmCommonDialog(getActivity(), adView);
                dialog.show();
            }

            @Override
            public void onCancelled(ImageLoadResult result) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A main image that fails to load ends the show with error 10501 and no dialog.
                onSjmAdError(new SjmAdError(10501, "素材加载失败"));
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(Object result) {
                showDialog((Drawable) result);
            }
        });

        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        List<View> clikeableViews = new ArrayList<View>();
        clikeableViews.add(frameLayout);
        // The frame layout is the only view passed as clickable, and the SDK tracks exposure and
        // clicks on it. Registration runs right after the image request starts, not after the
        // image succeeds.
        nativeAd.registerViewForInteraction(frameLayout, clikeableViews, null,
                new NativeResponse.AdInteractionListener() {

                    @Override
                    public void onADExposed() {
                        onSjmAdShow();
                    }

                    @Override
                    public void onADExposureFailed(int reason) {
                        // The failure reason is not passed on; every exposure failure is reported
                        // with code 10500.
                        onSjmAdError(new SjmAdError(10500, "渲染失败"));
                    }

                    @Override
                    public void onADStatusChanged() {

                    }

                    @Override
                    public void onAdClick() {
                        onSjmAdClicked();
                    }

                    @Override
                    public void onAdUnionClick() {
                        Log.i(getLogTag(), "onADUnionClick");
                    }
                });

        // Privacy and permission events are only logged.
        nativeAd.setAdPrivacyListener(new NativeResponse.AdPrivacyListener() {
            public void onADPermissionShow() {
                Log.i(getLogTag(), "onADPermissionShow");
            }

            public void onADPermissionClose() {
                Log.i(getLogTag(), "onADPermissionClose");
            }

            public void onADPrivacyClick() {
                Log.i(getLogTag(), "onADPrivacyClick");
            }

        });
    }

    public final void loadNativeAd() {
        // Each load builds new request parameters with the same fixed extras and a new native
        // manager, so every load is a separate request.
        RequestParameters requestParameters = new RequestParameters.Builder()
                .downloadAppConfirmPolicy(1)
                .addExtra("sex", "1")
                .addExtra("fav_book", "这是小说的名称1/这是小说的名称2/这是小说的名称3")
                .addExtra("page_title", "测试书名")
                .addExtra("page_content_id", "10930484090")
                .addExtra("page_content_category", "一级分类/二级分类")
                .addExtra("page_content_label", "标签1/标签2/标签3").build();
        nativeManager = new BaiduNativeManager(getActivity(), posId);
        nativeManager.loadFeedAd(requestParameters, this);
    }
}
