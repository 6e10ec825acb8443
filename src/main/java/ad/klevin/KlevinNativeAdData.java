/*
 * Presents a loaded Klevin NativeAd through the mediation NativeAdDataApi. Title, description,
 * icon, images, size, eCPM and promoted type are read from the ad, while the fields it does not
 * supply return constants of 0, 1 or an empty string. Binding registers the container and click
 * views with the SDK and sets a video listener. All of those callbacks are empty, so no events
 * reach the mediation listeners passed in. destroy releases the SDK ad.
 */
package ad.klevin;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.sjm.sjmsdk.ad.natives.SjmMediaView;
import com.sjm.sjmsdk.ad.natives.SjmNativeAdContainer;
import com.sjm.sjmsdk.ad.natives.SjmNativeAdEventListener;
import com.sjm.sjmsdk.ad.natives.SjmNativeAdMediaListener;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeImage;

import sdk.mediation.ads.core.natives.NativeAdDataApi;

import java.util.ArrayList;
import java.util.List;

public class KlevinNativeAdData implements NativeAdDataApi {
    public NativeAd nativeAd;

    public KlevinNativeAdData(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public void bindAdToView(Context context, SjmNativeAdContainer sjmAdContainer, FrameLayout.LayoutParams params, List<View> clickViews) {
        // The container and click views are handed to the SDK; the context and layout params are
        // not used.
        nativeAd.registerAdInteractionViews(sjmAdContainer,clickViews,new NativeAd.AdInteractionListener() {
            @Override
            public void onAdClick(View view) {

            }

            @Override
            public void onAdExposure(View view) {

            }

            @Override
            public void onInteractiveTouch(int i, int i1, int i2, int i3) {

            }
        });
    }

    @Override
    public void bindMediaView(SjmMediaView sjmMediaView, SjmNativeAdMediaListener listener) {
        nativeAd.setVideoAdListener(new NativeAd.VideoAdListener() {
            @Override
            public void onVideoStart(List<NativeImage> list) {

            }

            @Override
            public void onVideoPause(List<NativeImage> list) {

            }

            @Override
            public void onVideoResume(List<NativeImage> list) {

            }

            @Override
            public void onVideoCompleted(List<NativeImage> list) {

            }

            @Override
            public void onVideoErrorUpdate(List<NativeImage> list, int i, int i1) {

            }
        });
    }

    @Override
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public int getAdPatternType() {
        // Media mode 1004 or 1002 maps to pattern type 2, and any other mode maps to 1.
        return (nativeAd.getMediaMode() == 1004 || nativeAd.getMediaMode() == 1002) ? 2 : 1;
    }

    @Override
    public double getAppPrice() {
        return 0;
    }

    @Override
    public int getAppScore() {
        return 0;
    }

    @Override
    public int getAppStatus() {
        return 1;
    }

    @Override
    public String getCTAText() {
        return "";
    }

    @Override
    public String getDesc() {
        return nativeAd.getDescription();
    }


    @Override
    public long getDownloadCount() {
        return 1;
    }

    @Override
    public int getECPM() {
        return nativeAd.getECPM();
    }

    @Override
    public String getECPMLevel() {
        return "";
    }

    @Override
    public String getIconUrl() {
        return nativeAd.getIcon();
    }

    @Override
    public List<String> getImgList() {
        List<String> strings = new ArrayList<>();
        // Builds a new list of image URLs on every call, in the SDK's order.
        for (NativeImage image : nativeAd.getImageList()) {
            strings.add(image.getImageUrl());
        }
        return strings;
    }

    @Override
    public String getImgUrl() {
        // Returns the first image URL, or the icon when the list is empty. Each getImgList call
        // rebuilds the list, so this builds it up to three times.
        if (getImgList() != null && getImgList().size() > 0) {
            return getImgList().get(0);
        }
        return nativeAd.getIcon();
    }

    @Override
    public int getPictureHeight() {
        return nativeAd.getAdViewHeight();
    }

    @Override
    public int getPictureWidth() {
        return nativeAd.getAdViewWidth();
    }

    @Override
    public int getProgress() {
        return 1;
    }

    @Override
    public String getTitle() {
        return nativeAd.getTitle();
    }

    @Override
    public int getVideoDuration() {
        return 0;
    }

    @Override
    public boolean isAppAd() {
        // Only promoted type 1 counts as an app ad.
        return nativeAd.getPromotedType() == 1;
    }

    @Override
    public void resume() {

    }

    @Override
    public void setNativeAdEventListener(SjmNativeAdEventListener listener) {

    }

    public void setVideoMuted(boolean isVideoMuted) {

    }
}
