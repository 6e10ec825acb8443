package ad.voice;

import android.app.Activity;
import android.util.Log;

import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmVoliceAdListener;
import com.sjm.sjmsdk.core.config.SjmSdkConfig;

import sdk.mediation.core.ad.event.AdEvent;
import sdk.mediation.core.ad.event.AdEventBuilder;
import sdk.mediation.core.base.BaseAd;

import java.lang.ref.WeakReference;

public abstract class VoiceAdBase extends BaseAd {
    public AdEvent adEvent;
    public String eventName, eventTag = "SjmVoliceAdApi";
    public boolean isAdLoading;
    /**
     * Held weakly so this ad does not keep the activity alive; getActivity returns null once the
     * activity is collected.
     */
    public WeakReference<Activity> activityRef;
    public SjmVoliceAdListener adListener;
    public String mediaId;
    public String resourceId;

    public VoiceAdBase(Activity activity, SjmVoliceAdListener adListener, String resourceId) {
        this.activityRef = new WeakReference<>(activity);
        this.adListener = adListener;
        this.resourceId = resourceId;
        adEvent = new AdEventBuilder(mediaId, resourceId);
        adEvent.adType = "voice";

    }
    public Activity getActivity(){
        return activityRef != null ? activityRef.get() : null;
    }

    public void loadAd() {
    }

    public void showAd() {
    }

    /**
     * The listener is told before the error event is reported; a null listener only skips the
     * notification.
     */
    public void reportError(SjmAdError error) {
        Log.d("main","onSjmAdError.isAdLoading="+isAdLoading+",SjmSdkConfig.isDebug"+SjmSdkConfig.isDebug);
        if (adListener != null)
            adListener.onSjmAdError(error);
        adEvent.setEvent("Event_Error", error.getErrorCode() + ":" + error.getErrorMsg());
        super.reportEvent(getActivity(),adEvent);

    }

    public void onAdEvent(int eventType) {
    }

    /**
     * Name and tag are stored on both this object and adEvent, so later reports such as
     * reportError carry them.
     */
    public void reportStart(String eventName, String tag) {
        this.eventName = eventName;
        this.eventTag = tag;
        adEvent.eventName = eventName;
        adEvent.eventTag = tag;
        adEvent.setEvent("Event_Start", "onSjmAdStart");
        super.reportEvent(getActivity(),adEvent);

    }
    /**
     * VoiceAd reads adEvent.userId when it builds the request, so this must be called first.
     */
    public void setUserId2(String userId2) {
        adEvent.userId = userId2;
    }
}
