/*
 * Loads several Klevin express ads for a list. loadAd(int) stores the count, and loadAd() applies
 * it to the shared builder before each request. After loadAd(5), a plain loadAd() asks for 5
 * again. The request is muted and uses the position id parsed from appId.
 */
package ad.klevin;

import android.app.Activity;

import com.sjm.sjmsdk.ad.SjmNativeExpressAdListListener;
import com.sjm.sjmsdk.ad.SjmSize;
import com.tencent.klevin.ads.ad.NativeExpressAd;
import com.tencent.klevin.ads.ad.NativeExpressAdRequest;

import sdk.mediation.ads.core.NativeExpressListAdBase;

public class KlevinNativeExpressListAdapter extends NativeExpressListAdBase implements NativeExpressAd.NativeExpressAdLoadListener{
    public static final String TAG = KlevinNativeExpressListAdapter.class.getSimpleName();
    public NativeExpressAdRequest.Builder requestBuilder;
    /**
     * Stays 1 until loadAd(int) is called, and keeps the last count given.
     */
    public int adCount = 1;

    public KlevinNativeExpressListAdapter(Activity activity, String appId, SjmNativeExpressAdListListener adListener) {
        super(activity, appId,adListener);
        requestBuilder = new NativeExpressAdRequest.Builder();
        requestBuilder.setPosId(Long.parseLong(appId));
        requestBuilder.setMute(true);
    }



    @Override
    public void loadAd(int count) {
        adCount = count;
        loadAd();
    }

    public final void loadAd() {
        // The count is set on every request because the builder is shared and no count was set in
        // the constructor.
        requestBuilder.setAdCount(adCount);
        NativeExpressAd.load(requestBuilder.build(), this);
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

}
