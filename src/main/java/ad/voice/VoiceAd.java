package ad.voice;

import android.app.Activity;

import com.sjm.sjmsdk.ad.SjmVoliceAdListener;
import com.xlx.speech.voicereadsdk.bean.AdSlot;
import com.xlx.speech.voicereadsdk.entrance.SpeechVoiceSdk;
import com.xlx.speech.voicereadsdk.entrance.VoiceAdListener;
import com.xlx.speech.voicereadsdk.entrance.VoiceAdLoadListener;

import org.json.JSONObject;

public class VoiceAd extends VoiceAdBase implements VoiceAdListener, VoiceAdLoadListener {

    /**
     * Default reward name, replaced through setRewardName.
     */
    public String rewardName = "金币";
    public AdSlot adSlot;

    public VoiceAd(Activity activity, SjmVoliceAdListener adListener, String resourceId) {
        super(activity, adListener, resourceId);
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }


    public void parseConfig(JSONObject jsonObject) {
        try {
            Float.parseFloat(jsonObject.optString("sharing", "0.8"));
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void loadAd() {
        // The base load runs first, then the SDK request.
        super.loadAd();
        requestVoiceAd();
    }

    @Override
    public void showAd() {
        super.showAd();
        // This object receives the show callbacks.
        SpeechVoiceSdk.getAdManger().showVoiceAd(getActivity(), this);
    }

    /**
     * 使用 SDK 请求声音广告位，请注意请求需传入 {@link AdSlot}
     */
    public final void requestVoiceAd() {
        // The same userId goes in as both user id and media user id, so setUserId2 must run before
        // loadAd.
        adSlot = new AdSlot.Builder()
                .setUserId(adEvent.userId)
                .mediaUserId(adEvent.userId)
                .resourceId(resourceId)
                .build();
        SpeechVoiceSdk.getAdManger().loadVoiceAd(getActivity(), adSlot, this);
    }

}
