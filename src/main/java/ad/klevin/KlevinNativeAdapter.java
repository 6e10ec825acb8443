/*
 * Loads a single Klevin native ad and delivers it through a Handler. loadAd requests one ad for
 * the position id. The success callback posts the ad in a message to KlevinNativeHandler, which,
 * if the adapter is still reachable, wraps the ad in KlevinNativeAdData and SjmNativeAdData and
 * calls onAdDataLoaded. Load failures go straight to onLoadFailed. destroy releases the last
 * wrapped ad, and only once.
 */
package ad.klevin;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.sjm.sjmsdk.ad.natives.SjmNativeAdData;
import com.sjm.sjmsdk.ad.natives.SjmNativeAdListener;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;

import sdk.mediation.ads.core.natives.NativeAdBase;

import java.lang.ref.WeakReference;

public class KlevinNativeAdapter extends NativeAdBase implements NativeAd.NativeAdLoadListener{
    public NativeAdRequest.Builder requestBuilder;
    public SjmNativeAdData sjmAdData;

    private static final int HANDLER_AD_SUCCEED = 0;
    public boolean destroyed;
    /**
     * Built in the constructor with no Looper argument, so messages are handled on the Looper of
     * the thread that created the adapter.
     */
    public KlevinNativeHandler handler;

    public KlevinNativeAdapter(Activity activity, String appId, SjmNativeAdListener adListener) {
        super(activity, appId,adListener);
        handler = new KlevinNativeHandler(this);
        initRequest();
    }


    public void initRequest() {
        requestBuilder = new NativeAdRequest.Builder();
        // posId comes from the base class and must parse as a long.
        requestBuilder.setPosId(Long.parseLong(posId)).setAdCount(1);
    }

    public void loadAd() {
        NativeAd.load(requestBuilder.build(), this);
    }

    @Override
    public void onAdLoadSucceed(NativeAd nativeAd) {
        // Message.obtain takes a message from Android's pool; what = 0 marks a successful load,
        // and obj carries the ad.
        Message msg = Message.obtain();
        msg.what = HANDLER_AD_SUCCEED;
        msg.obj = nativeAd;
        handler.sendMessage(msg);
    }

    @Override
    public void onAdLoadFailed(int code, String message) {
        onLoadFailed(code, message);
    }

    @Override
    public void destroy(){
        // The flag makes every destroy after the first do nothing.
        if (destroyed) {
            return;
        }
        if (sjmAdData != null) {
            sjmAdData.destroy();
        }
        destroyed = true;
    }

    public static class KlevinNativeHandler extends Handler {
        /**
         * The weak reference lets the adapter be collected while a message is pending; in that
         * case the message is dropped.
         */
        public WeakReference<KlevinNativeAdapter> ref;
        public KlevinNativeHandler(KlevinNativeAdapter adapter) {
            ref = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_AD_SUCCEED) {
                NativeAd nativeAd = (NativeAd) msg.obj;
                 KlevinNativeAdapter adapter = ref.get();
                 if (adapter != null) {
                     handleLoadedAd(adapter, nativeAd);
                 }
            }
        }
    }

    public static void handleLoadedAd(KlevinNativeAdapter adapter, NativeAd nativeAd) {
        adapter.onNativeAdLoaded(nativeAd);
    }

    public final void onNativeAdLoaded(NativeAd nativeAd) {
       KlevinNativeAdData adData =  new KlevinNativeAdData(nativeAd);
       // The base class's muted flag is handed to the wrapper before it is wrapped again for the
       // mediation layer.
       adData.setVideoMuted(super.videoMuted);
        sjmAdData = new SjmNativeAdData(adData);
        onAdDataLoaded(sjmAdData);
    }
}
