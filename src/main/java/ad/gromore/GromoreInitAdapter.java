package ad.gromore;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.msdk.api.v2.GMAdConfig;
import com.bytedance.msdk.api.v2.GMLocation;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMPrivacyConfig;
import com.sjm.sjmsdk.adSdk.ttt.SjmTTContext;

import sdk.mediation.core.base.BaseSdkAdapter;
import sdk.mediation.core.util.DeviceInfoManager;

import java.util.List;

import org.json.JSONObject;

public class GromoreInitAdapter extends BaseSdkAdapter {

    public GromoreInitAdapter(Context context, JSONObject sdkSet) {
        super(context, sdkSet);
    }

    /**
     * Returns null both when the key is absent and when sdkConfig cannot read it, so callers treat
     * missing and unreadable values alike.
     */
    public final String getParam(String key) {
        String value;
        try {
            value = sdkConfig.getString(key);
        } catch (Exception e) {
            value = null;
        }
        return value;

    }

    @Override
    public boolean initSdk() {
        GMAdConfig config = buildConfig();
        // A null config means appId or appName was missing, so the SDK is not initialized and the
        // call reports failure.
        if (null == config || getContext() == null) return false;
        try {
            // This is a substring test on the whole JSON text, so any key or value containing
            // "pkg" enters this branch. If there is no "pkg" key, getString throws and the catch
            // returns false.
            if (sdkConfig.toString().contains("pkg")) {
                String pkg = sdkConfig.getString("pkg");
                // wraps the context so that it carries the configured package name
                SjmTTContext context = SjmTTContext.from(getContext());
                context.packageName = pkg;
                // An empty package name falls back to the plain context. Only a non-empty value
                // replaces the package name the SDK sees.
                if (TextUtils.isEmpty(pkg)) {
                    GMMediationAdSdk.initialize(getContext(), config);
                } else {
                    GMMediationAdSdk.initialize(context, config);
                }
            } else {
                GMMediationAdSdk.initialize(getContext(), config);
            }
            return true;
        } catch (Exception e) {
            Log.d("main","SjmCsjBidSdkInitAdapter.e="+e.toString());
            return false;
        }
    }

    public final GMAdConfig buildConfig() {
        if(sdkConfig==null)return null;
        GMPrivacyConfig privacyConfig = null;
        // If reading device info throws, privacyConfig stays null and the builder still receives
        // that null.
        try {
            DeviceInfoManager.DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo();
            // Each getter delegates to deviceInfo when the SDK calls it, rather than copying
            // values here.
            privacyConfig = new GMPrivacyConfig() {

                @Override
                public boolean isCanUseWriteExternal() {
                    return deviceInfo.isCanUseWriteExternal();
                }

                @Override
                public String getDevOaid() {
                    return deviceInfo.getDevOaid();
                }

                @Override
                public Location getLocation() {
                    return deviceInfo.getLocation();
                }

                @Deprecated
                @Override
                public boolean isAdult() {
                    return true;
                }

                @Override
                public boolean isCanUseLocation() {
                    return deviceInfo.isCanUseLocation();
                }

                @Override
                public boolean isCanUseMacAddress() {
                    return deviceInfo.isCanUseWifiState();
                }

                @Override
                public boolean isCanUsePhoneState() {
                    return deviceInfo.isCanUsePhoneState();
                }

                @Override
                public boolean isCanUseWifiState() {
                    return deviceInfo.isCanUseWifiState();
                }

                @Override
                public String getMacAddress() {
                    return deviceInfo.getMacAddress();
                }

                @Override
                public String getDevImei() {
                    return deviceInfo.getDevImei();
                }

                @Override
                public String getAndroidId() {
                    return deviceInfo.getAndroidId();
                }

                @Override
                public boolean isCanUseOaid() {
                    return deviceInfo.isCanUseAndroidId();
                }

                @Override
                public List<String> getAppList() {
                    return deviceInfo.getAppList();
                }

                @Override
                public List<String> getDevImeis() {
                    return deviceInfo.getDevImeis();
                }

                @Override
                public boolean isCanUseAndroidId() {
                    return deviceInfo.isCanUseAndroidId();
                }

                @Override
                public GMLocation getTTLocation() {
                    Location location = deviceInfo.getLocation();
                    // With no location the SDK receives (0, 0) rather than null.
                    double lat = 0f;
                    double lon = 0f;
                    if (null != location) {
                        lat = location.getLatitude();
                        lon = location.getLongitude();
                    }
                    return new GMLocation(lat, lon);
                }
            };
         } catch (Throwable e) {
        }

        GMAdConfig.Builder builder = new GMAdConfig.Builder();
        String appId = getParam("appId");
        Log.d("test", "appId=" + appId);
        // appId and appName are both required; if either is missing the config is null and initSdk
        // returns false.
        if (null == appId) return null;
        builder.setAppId(appId);

        String appName = getParam("appName");
        if(appName==null)return null;
        builder.setAppName(appName);

        builder.setPrivacyConfig(privacyConfig);
        return builder.build();
    }
}
