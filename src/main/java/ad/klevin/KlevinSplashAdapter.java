/*
 * Adapts a Klevin splash ad. The timeout in seconds becomes milliseconds in a request for one ad.
 * loadAd and fetchAndShow both send that request, and success stores splashAd. showAd, if the
 * stored ad is still valid, registers this object for interaction events, detaches the splash
 * view, clears the container and adds the view. Load and display errors go to onSjmAdError, while
 * the show, click and dismiss callbacks are empty.
 */
package ad.klevin;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmSplashAdListener;
import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;

import sdk.mediation.ads.core.BaseSplashAd;

public class KlevinSplashAdapter extends BaseSplashAd implements SplashAd.SplashAdListener, SplashAd.SplashAdLoadListener {
    public SplashAdRequest.Builder requestBuilder;
    public SplashAd splashAd;

    public KlevinSplashAdapter(Activity activity, SjmSplashAdListener splashAdListener, String appId, int timeout) {
        super(activity,splashAdListener,appId,timeout);
        requestBuilder = new SplashAdRequest.Builder();
        // A timeout of 5 becomes 5000, and the position id must parse as a long.
        requestBuilder.setTimeOut(timeout * 1000).setAdCount(1).setPosId(Long.parseLong(appId));
    }

    @Override
    public void loadAd() {
        super.loadAd();
        SplashAd.load(requestBuilder.build(), this);
    }

    @Override
    public void onAdLoadSucceed(SplashAd splashAd) {
        this.splashAd = splashAd;
    }

    @Override
    public void onAdLoadFailed(int errorCode, String errorMessage) {
        onSjmAdError(new SjmAdError(errorCode, errorMessage));
    }

    @Override
    public void onAdShow(View view) {

    }

    @Override
    public void onAdClick(View view) {

    }

    @Override
    public void onAdDismiss() {

    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        onSjmAdError(new SjmAdError(errorCode, errorMessage));
    }

    @Override
    public void fetchAndShow(ViewGroup mContainer) {
        super.fetchAndShow(mContainer);
        Log.d("test", "SjmSplashAdApi.fetchAndShowIn");
        SplashAd.load(requestBuilder.build(), this);
    }
    @Override
    public void showAd(ViewGroup viewGroup)  {
        super.showAd(viewGroup);
        if (splashAd != null && splashAd.isValid()) {
            splashAd.registerAdInteractionListener(this);
            View splashView = splashAd.getSplashView();
            // The view must have no parent before addView, or Android throws
            // IllegalStateException.
            removeSplashView(splashView);
            container.addView(splashView);
        }
    }

    /**
     * Detaches the view only when its parent is a FrameLayout, by clearing all of that parent's
     * children, then empties the adapter's container.
     */
    public final void removeSplashView(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).removeAllViews();
        }
        container.removeAllViews();
    }
}
