package ad.feed;

import android.content.Context;
import android.util.Log;

import com.shu.priory.IFLYAdSDK;

import sdk.mediation.ads.core.BaseSdkAdapter;

import org.json.JSONObject;

public class IflySdkInitAdapter extends BaseSdkAdapter {
    public IflySdkInitAdapter(Context context, JSONObject objInit) {
        super(context, objInit);
    }

    @Override
    public boolean init() {

        if (initConfig == null)
            return false;

        Context rootApp = getContext();
        if (rootApp == null)
            return false;

        String objAppId = null;
        try {
            // getString throws when "appId" is missing, which ends in false. The id is only
            // logged; the SDK gets just the application context.
            objAppId = initConfig.getString("appId");

            if (objAppId != null) {

                Log.d("test", "SjmXFlySdkInitAdapter.objAppId=" + objAppId);

                IFLYAdSDK.init(getContext().getApplicationContext());
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
}
