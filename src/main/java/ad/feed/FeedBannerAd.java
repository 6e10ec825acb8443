package ad.feed;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.shu.priory.IFLYNativeAd;
import com.shu.priory.conn.NativeDataRef;
import com.shu.priory.listener.IFLYBaseAdListener;
import com.sjm.sjmdaly.R;
import com.sjm.sjmsdk.ad.SjmBannerAdListener;
import com.sjm.sjmsdk.ad.natives.SjmNativeAdContainer;
import com.sjm.sjmsdk.core.DeviceId.SjmDeviceId;

import sdk.mediation.core.base.BaseBannerAd;

import org.json.JSONObject;

import sjm.xuitls.x;

public class FeedBannerAd extends BaseBannerAd implements IFLYBaseAdListener<NativeDataRef> {
	public SjmNativeAdContainer adContainer ;
	public ImageView posterView;
	public ImageView closeButton;
	public IFLYNativeAd nativeAd;
	public NativeDataRef nativeAdData;

	public FeedBannerAd(Activity activity, String mediaId, SjmBannerAdListener adListener) {
		super(activity, mediaId, adListener);
		if (nativeAd == null) {
			nativeAd = new IFLYNativeAd(getActivity(), mediaId, this);
		}
		// These parameters are set once per instance, before any load.
		nativeAd.setParameter("oaid", SjmDeviceId.getDeviceId(getActivity()));
		nativeAd.setParameter("debug_mode", true);
		nativeAd.setParameter("bid_floor",0.01);
	}

	public FeedBannerAd(Activity activity, String mediaId, SjmBannerAdListener adListener, ViewGroup adContainer) {
		super(activity, mediaId, adListener, adContainer);
		if (nativeAd == null) {
			nativeAd = new IFLYNativeAd(getActivity(), mediaId, this);
		}
		nativeAd.setParameter("oaid", SjmDeviceId.getDeviceId(getActivity()));
		nativeAd.setParameter("debug_mode", true);
		nativeAd.setParameter("bid_floor",0.01);
	}

	@Override
	public void loadAd() {
		super.loadAd();
		// Removes whatever an earlier load left in bannerContainer before the next request.
		clearContainer();
		nativeAd.loadAd();
	}


	public final void hideAd() {

		// Requires renderAd to have run first; until then these views are null.
		adContainer.setVisibility(View.GONE);
		posterView.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);

		if(bannerContainer.getChildCount()>0){
			bannerContainer.removeAllViews();
		}
		// The close callback fires only after the views are hidden and removed.
		super.onSjmAdClosed();
	}
	public final void clearContainer() {
		if (bannerContainer != null && nativeAd != null) {
			bannerContainer.removeAllViews();
		}
	}

	@Override
	public void showInContainer(ViewGroup adContainer) {
		super.showInContainer(adContainer);
	}

	public final void renderAd(ViewGroup viewGroup) {

		// Inflated with no parent and attached to viewGroup below, after any previous content is
		// removed.
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.sjm_express_view,null);

		adContainer =  root.findViewById(R.id.sjm_nativeAdContainer);
		posterView = root.findViewById(R.id.sjm_img_poster);
		closeButton = root.findViewById(R.id.sjm_close_iv);
		adContainer.setVisibility(View.VISIBLE);
		posterView.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);
		posterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// renderAd requires nativeAdData to be set, since both the click handler and the
				// binding below use it.
				nativeAdData.onClick(view);
				nativeAdData.showIntroduce();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideAd();
			}
		});
		x.image().bind(posterView, nativeAdData.getImgUrl());
		viewGroup.removeAllViews();
		viewGroup.addView(root);
		// Exposure is reported once the view is in the hierarchy, then the show callback fires.
		nativeAdData.onExposure(posterView);
		onSjmAdShow();
	}
	@Override
	public void parseConfig(JSONObject jsonObject) {
		super.parseConfig(jsonObject);
		try {
			// Defaults are sharing 0.8 and price 400; an unparsable sharing keeps the previous
			// value.
			sharing = Float.parseFloat(jsonObject.optString("sharing", "0.8"));
		}catch (Throwable e){}
		try {
			price = jsonObject.optInt( "price",400);
		}catch (Throwable e){}

	}

	@Override
	public int getEcpm() {
		try {
			if(nativeAdData!=null){
				Log.d("test","adInfo.geteCPM()="+nativeAdData.getPrice()*100.0);
				// getPrice is scaled by 100 and truncated: 1.235 becomes 123, and with sharing 0.8
				// the eCPM is 98.
				price = (int) (nativeAdData.getPrice()*100.0);
			}
		}catch (Throwable e){}
		return (int) (price * sharing);
	}
	@Override
	public int getRealEcpm() {
		// Unlike getEcpm, sharing is not applied. price is still overwritten as a side effect.
		try {
			if(nativeAdData!=null){
				Log.d("test","adInfo.getRealEcpm()="+ nativeAdData.getPrice()*100.0);
				price = (int) (nativeAdData.getPrice() *100.0);
				return price;
			}
		}catch (Throwable e){
			Log.d("test","adInfo.getRealEcpm().e="+e.getMessage());
		}
		return price;
	}
	@Override
	public void notifyBiddingSuccess() {
		if(nativeAdData!=null){
			nativeAdData.onBiddingSuccess();
		}
	}
	// reports the lost bid to the ad network
	@Override
	public void onLoadFailed(int lossReason, int winPrice, String message) {
		if (nativeAdData != null) {
			int code;
			String msg;
			// Loss reason 0 sends code 105 with "no data". Any other reason sends 101 with the
			// winning price as text, so winPrice 350 sends "350".
			if (lossReason == 0) {
				code = 105;
				msg = "no data";
			} else {
				code = 101;
				msg = winPrice + "";
			}
			nativeAdData.onBiddingFailure(code,msg);
		}
	}

	@Override
	public void onAdEvent(int eventType) {
		super.onAdEvent(eventType);
	}

	@Override
	public void onAdLoaded(NativeDataRef nativeDataRef) {
		nativeAdData = nativeDataRef;
	}

	@Override
	public void onContainerReady() {
		// Rendering waits until the base reports the container is ready.
		renderAd(bannerContainer);
	}
}
