package ad.feed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.shu.priory.IFLYNativeAd;
import com.shu.priory.conn.NativeDataRef;
import com.shu.priory.listener.IFLYBaseAdListener;
import com.sjm.sjmdaly.R;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener;
import com.sjm.sjmsdk.core.DeviceId.SjmDeviceId;
import com.sjm.sjmsdk.utils.SjmCommonDialog;

import sdk.mediation.core.base.BaseInterstitialAd;

import image.loader.callback.ImageLoadCallback;
import image.loader.callback.ImageLoadResult;

import org.json.JSONObject;

import sjm.xuitls.x;

public class FeedInterstitialAd extends BaseInterstitialAd implements IFLYBaseAdListener<NativeDataRef> {
	public static final String logTag = FeedInterstitialAd.class.getSimpleName();
	public IFLYNativeAd nativeAd;
	public NativeDataRef nativeAdData;
	public SjmCommonDialog dialog;
	public View adView;

	public FeedInterstitialAd(Activity activity, String mediaId, SjmInterstitialAdListener interstitialAdListener) {
		super(activity, mediaId, interstitialAdListener);
		if (nativeAd == null) {
			nativeAd = new IFLYNativeAd(getActivity(), mediaId, this);
		}
		nativeAd.setParameter("oaid", SjmDeviceId.getDeviceId(getActivity()));
		nativeAd.setParameter("debug_mode", true);
		nativeAd.setParameter("bid_floor",0.01);
	}

	@Override
	public void loadAd() {
		nativeAd.loadAd();
	}

	@Override
	public void parseConfig(JSONObject jsonObject) {
		super.parseConfig(jsonObject);
		try {
			// Defaults are shareRate 0.8 and bidPrice 400; an unparsable sharing keeps the
			// previous value.
			super.shareRate = Float.parseFloat(jsonObject.optString("sharing", "0.8"));
		}catch (Throwable e){}
		try {
			super.bidPrice = jsonObject.optInt( "price",400);
		}catch (Throwable e){}

	}

	@Override
	public int getEcpm() {


		try {
			if(nativeAdData!=null){
				Log.d("test","adInfo.geteCPM()="+nativeAdData.getPrice()*100.0);
				// A getPrice of 2.5 sets bidPrice to 250, and with shareRate 0.8 the result is
				// 200.
				super.bidPrice = (int) (nativeAdData.getPrice()*100.0);
			}
		}catch (Throwable e){}
		return (int) (super.bidPrice * super.shareRate);
	}

	@Override
	public int getRealEcpm() {
		try {
			if(nativeAdData!=null){
				Log.d("test","adInfo.getRealEcpm()="+ nativeAdData.getPrice()*100.0);
				// Returns the scaled price without shareRate and overwrites bidPrice as a side
				// effect.
				super.bidPrice = (int) (nativeAdData.getPrice() *100.0);
				return super.bidPrice;
			}
		}catch (Throwable e){
			Log.d("test","adInfo.getRealEcpm().e="+e.getMessage());
		}
		return super.bidPrice;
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
			// Loss reason 0 sends code 105 with "no data"; any other reason sends 101 with
			// winPrice as text.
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
	public void onAdLoaded(NativeDataRef nativeDataRef) {
		nativeAdData = nativeDataRef;
	}

	@Override
	public void showOrFallback() {
		if (nativeAdData!=null){
			// renderAd needs nativeAdData to be loaded, since it reads title, text and image from
			// it.
			renderAd(getActivity());
		}else {
			super.onAdNotReady();
		}
	}

	@Override
	public void renderAd(Activity activity) {
		Log.d("test","onShowAd");
		// Inflated with no parent; adView later becomes the content of the dialog.
		adView = LayoutInflater.from(activity).inflate(R.layout.sjm_bd_feed_native_ad, null, false);
		TextView title = adView.findViewById(R.id.sjm_native_title);
		TextView text = adView.findViewById(R.id.sjm_native_text);
		ImageView baiduLogo = adView.findViewById(R.id.sjm_native_baidulogo);
		ImageView mainImage = adView.findViewById(R.id.sjm_native_main_image);
		ImageButton close = adView.findViewById(R.id.sjm_button_close);
		FrameLayout frameLayout = adView.findViewById(R.id.sjm_bd_fl);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog exists only after the image loaded. Clearing the reference lets a
				// later render create a new one.
				dialog.cancel();
				dialog = null;
				FeedInterstitialAd.super.onDialogClosed();
			}
		});
		title.setText(nativeAdData.getTitle());
		text.setText(nativeAdData.getDesc());

		// An empty image URL reports error 10500 and no dialog opens, even though title and text
		// are already set.
		if (TextUtils.isEmpty(nativeAdData.getImgUrl())) {
			FeedInterstitialAd.super.onSjmAdError(new SjmAdError(10500, "广告素材为空"));
			return;
		}
		Log.d("test",
				"nativeExpressAD.getImageUrl()=" + nativeAdData.getImgUrl() + ",,adInfo.getTitle()=" + nativeAdData.getTitle());
		// the dialog is only shown once the main image has loaded
		x.image().bind(mainImage, nativeAdData.getImgUrl(), new ImageLoadCallback() {
			public void onImageLoaded(Drawable drawable) {
				// A new dialog is built for each successful image load, and exposure is reported
				// after it is shown.
				FeedInterstitialAd.this.dialog = new SjmCommonDialog(FeedInterstitialAd.this.getActivity(), FeedInterstitialAd.this.adView);
				FeedInterstitialAd.this.dialog.show();
				nativeAdData.onExposure(mainImage);
				onSjmAdShow();
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onError(Throwable throwable, boolean fromCallback) {
				// A failed image load reports 10501 and no dialog is shown.
				FeedInterstitialAd.super.onSjmAdError(new SjmAdError(10501, "素材加载失败"));
			}

			@Override
			public void onCancelled(ImageLoadResult imageLoadResult) {

			}

			@Override
			public void onSuccess(Object o) {
				// The cast assumes the loader hands back a Drawable.
				onImageLoaded((Drawable) o);
			}
		});

		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The base click callback runs before the click is passed to the ad data.
				FeedInterstitialAd.super.onSjmAdClicked();
				nativeAdData.onClick(v);
				nativeAdData.showIntroduce();

			}
		});
	}

}
