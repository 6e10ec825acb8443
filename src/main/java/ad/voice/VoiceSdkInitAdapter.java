package ad.voice;

import android.content.Context;
import android.util.Log;

import com.xlx.speech.voicereadsdk.bean.VoiceConfig;
import com.xlx.speech.voicereadsdk.entrance.SpeechVoiceSdk;

import sdk.mediation.core.base.BaseSdkAdapter;

import org.json.JSONObject;

public class VoiceSdkInitAdapter extends BaseSdkAdapter {
    public VoiceSdkInitAdapter(Context context, JSONObject sdkSet) {
        super(context, sdkSet);
    }

    @Override
    public boolean initSdk() {
        if (sdkConfig == null || getContext() == null) return false;
        try {
            // getString throws when appId or appKey is missing, and the catch then returns false,
            // so both keys are required.
            String appid = sdkConfig.getString("appId");
            String appKey = sdkConfig.getString("appKey");
            Log.d("test","SjjmVoliceSdkInitAdapter.appid="+appid);
            if (appid != null) {
                // Debug output and toasts are turned off.
                VoiceConfig voiceConfig = new VoiceConfig.Builder()
                        .appId(appid)
                        .appSecret(appKey)
                        .debug(false)
                        .showToast(false)
                        .build();
                SpeechVoiceSdk.init(getContext(), voiceConfig);
                return true;

            }
        } catch (Throwable e) {
        }
        return false;
    }
}
