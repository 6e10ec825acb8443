/*
 * Adapts the IFLY splash ad to the mediation splash base class. The constructor creates the
 * IFLYSplashAd with this object as listener and sets its request parameters. loadAd and
 * fetchAndShow both start an SDK load, and showAd hands the container to the SDK for display. The
 * price methods use the SDK price from splashData when it is present and fall back to the
 * configured price otherwise; the bidding reports go through the same splashData.
 */
package ad.feed;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.shu.priory.IFLYSplashAd;
import com.shu.priory.conn.SplashDataRef;
import com.shu.priory.listener.IFLYSplashListener;
import com.sjm.sjmsdk.ad.SjmSplashAdListener;
import com.sjm.sjmsdk.core.DeviceId.SjmDeviceId;

import sdk.mediation.ads.core.BaseSplashAd;

import org.json.JSONObject;

public class IflySplashAdapter extends BaseSplashAd implements IFLYSplashListener {
    public IFLYSplashAd splashAd;
    public SplashDataRef splashData;

    public IflySplashAdapter(Activity activity, SjmSplashAdListener splashAdListener, String posId, int fetchDelay) {
        super(activity, splashAdListener, posId, fetchDelay);
        splashAd = new IFLYSplashAd(getActivity(), posId, this);
        splashAd.setParameter("oaid", SjmDeviceId.getDeviceId(getActivity()));
       splashAd.setParameter("count_down", 5);
        splashAd.setParameter("download_alert", true);

        splashAd.setParameter("debug_mode", true);

        splashAd.setParameter("bid_floor", 0.01);
    }

    @Override
    public void loadAd() {
        super.loadAd();
        splashAd.loadAd();
    }

    /**
     * Uses the same mapping as the native express ad: error type 0 reports 105 with "no data", and
     * any other type reports 101 with the error code. Nothing is sent when splashData is null.
     */
    @Override
    public void onBiddingFailed(int errorType, int errorCode, String errorMessage) {
        if (splashData != null) {
            if (errorType == 0) {
                splashData.onBiddingFailure(105, "no data");
            } else {
                splashData.onBiddingFailure(101, "" + errorCode);
            }
        }
    }
    @Override
    public void fetchAndShow(ViewGroup adContainer) {
        super.fetchAndShow(adContainer);
        Log.d("test", "SjmSplashAdApi.fetchAndShowIn");
        // The container goes to the base class first and then a load starts; display happens later
        // through showAd.
        splashAd.loadAd();
    }

    /**
     * Converts the SDK price to price × 100, truncated, then applies sharing. For example, 1.8
     * gives 180, and with sharing 0.8 the result is 144. Without data, the default config gives
     * 200 × 0.8 = 160.
     */
    @Override
    public int getEcpm() {
        try {
            if (splashData != null) {
                price = (int) (splashData.getPrice() * 100.0);

                Log.d("test", "adInfo.geteCPM()=" + splashData.getPrice() * 100.0);
            }
        } catch (Throwable e) {

        }
        return (int) (price * sharing);
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        super.showAd(adContainer);
        splashAd.showAd(adContainer);
    }
    @Override
    public void applyServerConfig(JSONObject objConfig) {
        super.applyServerConfig(objConfig);
        try {
            // An unparsable "sharing" string is swallowed and leaves sharing as it was; a missing
            // key gives 0.8.
            sharing = Float.parseFloat(objConfig.optString("sharing", "0.8"));
        } catch (Throwable e) {
        }
        try {
            // The default configured splash price is 200, half of the native express default.
            price = objConfig.optInt("price", 200);
        } catch (Throwable e) {
        }

    }

    @Override
    public void reportBiddingSuccess() {
        if (splashData != null)
            splashData.onBiddingSuccess();
    }

    /**
     * Returns the converted price without the sharing factor and stores it in price for later
     * getEcpm calls.
     */
    @Override
    public int getRealEcpm() {
        try{
            if (splashData != null) {
                price = (int) (splashData.getPrice() * 100.0);
                Log.d("test", "adInfo.getRealEcpm()=" + splashData.getPrice() * 100.0);
            }
        } catch (Throwable e) {
            Log.d("test", "adInfo.getRealEcpm().e=" + e.getMessage());
        }
        return price;
    }
}
