/*
 * Adapts a Klevin express ad. The constructor prepares a request for one muted ad at the position
 * id parsed from appId, and loadAd sends it through requestAd with this object as the load
 * listener. Ad size and auto play are stored through the base class.
 */
package ad.klevin;

import android.app.Activity;
import android.view.ViewGroup;

import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener;
import com.sjm.sjmsdk.ad.SjmSize;
import com.tencent.klevin.ads.ad.NativeExpressAd;
import com.tencent.klevin.ads.ad.NativeExpressAdRequest;

import sdk.mediation.ads.core.NativeExpressAdBase;

public class KlevinNativeExpressAdapter extends NativeExpressAdBase implements NativeExpressAd.NativeExpressAdLoadListener {
    public static final String TAG = KlevinNativeExpressAdapter.class.getSimpleName() ;
    public NativeExpressAdRequest.Builder requestBuilder;

    public KlevinNativeExpressAdapter(Activity activity, String appId, SjmNativeExpressAdListener adListener, ViewGroup adContainer) {
        super(activity, appId,adListener,adContainer);
        requestBuilder = new NativeExpressAdRequest.Builder();
        // A non-numeric appId makes the constructor throw NumberFormatException.
        requestBuilder.setPosId(Long.parseLong(appId)).setAdCount(1);
        requestBuilder.setMute(true);
    }

    @Override
    public void loadAd() {
        requestAd();
    }


    public final void requestAd() {
        // The same builder is reused, so each load sends the settings made in the constructor.
        NativeExpressAd.load(requestBuilder.build(), this);
    }


    @Override
    public void setAdSize(SjmSize adSize) {
        super.setAdSize(adSize);
    }


    @Override
    public void setAutoPlay(boolean autoPlay) {
        super.setAutoPlay(autoPlay);
        // Sets the base field directly as well as through the base setter.
        super.autoPlay = autoPlay;
    }

}
