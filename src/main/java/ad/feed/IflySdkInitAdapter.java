/*
 * Initializes the IFLY ad SDK from an init config. It returns false when the config or context is
 * null or "appId" is missing; otherwise it initializes the SDK with the application context and
 * returns true.
 */
package ad.feed;

import android.content.Context;
import android.util.Log;

import com.shu.priory.IFLYAdSDK;

import sdk.mediation.ads.core.BaseSdkAdapter;

import org.json.JSONObject;

public class IflySdkInitAdapter extends BaseSdkAdapter {
    public IflySdkInitAdapter(Context context, JSONObject initConfig) {
        super(context, initConfig);
    }

    @Override
    public boolean init() {

        if (initConfig == null)
            return false;

        Context context = getContext();
        if (context == null)
            return false;

        String appId = null;
        try {
            // getString throws when the key is absent, and the catch below turns that into false;
            // the app id itself is only logged, not passed to the SDK.
            appId = initConfig.getString("appId");

            if (appId != null) {

                Log.d("test", "SjmXFlySdkInitAdapter.objAppId=" + appId);

                IFLYAdSDK.init(getContext().getApplicationContext());
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
}
