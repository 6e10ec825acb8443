/*
 * Starts the Klevin SDK from an init config. It requires a non-null config and context and an
 * "appId" string. It then builds a KlevinConfig with that id, debug mode off and a controller that
 * defers to the default package-read setting, and begins initialization. It returns true once
 * initialization has been started, without waiting for the listener, and also when building or
 * starting throws.
 */
package ad.klevin;

import android.content.Context;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinCustomController;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.listener.InitializationListener;

import sdk.mediation.ads.core.BaseSdkAdapter;

import org.json.JSONObject;

public class KlevinInitAdapter extends BaseSdkAdapter {

    public KlevinInitAdapter(Context context, JSONObject initConfig) {
        super(context, initConfig);
    }

    @Override
    public boolean init() {
        String appId;
        if (initConfig == null)
            return false;

        Context context = getContext();
        if (context == null)
            return false;

        try {
            // A missing or non-string appId throws here and returns false; this is the only config
            // value that can stop init.
            appId = initConfig.getString("appId");
        } catch (Throwable e) {
            return false;
        }

        try {
            initConfig.getInt("state_switch");
        } catch (Throwable e) {
        }
        if (appId != null ) {
            try {
                KlevinConfig config=new KlevinConfig.Builder()
                        .appId(appId)
                        .debugMode(false)
                        .customController(new KlevinCustomController() {
                            @Override
                            public boolean isCanReadInstalledPackages() {
                                return super.isCanReadInstalledPackages();
                            }
                        })
                        .build();
                // Both callbacks are empty, so the outcome of initialization is not passed on to
                // the caller.
                KlevinManager.init(getContext(), config, new InitializationListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        //初始化失败，可通过回调错误码和错误信息定位失败原因
                    }
                });
            } catch (Throwable e) {
            }

        }



        return true;
    }
}
