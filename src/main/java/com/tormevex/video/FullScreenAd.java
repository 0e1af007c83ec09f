/*
 * Requests one full-screen ad and shows it in a container supplied by the caller, reporting the
 * outcome through FullScreenAdListener. The constructor leads through initAdView to
 * loadFullScreenAd, which posts a JSON request. onResult then builds an AdWebView from the
 * returned HTML, and when the page finishes loading, AdViewCallback calls onLoadAdFinish to put
 * the view on screen. A Handler runs two timers: message 1 dismisses the ad after 5 seconds unless
 * the page has started loading, and message 256 reports failure after requestTimeout. Most final
 * reports set the listener to null, so later timers stay silent.
 */
package com.tormevex.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.tormevex.video.animation.SwitchAnime;
import com.tormevex.video.animation.SwitchAnimeFactory;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.SDKLog;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class FullScreenAd implements TaskEntity.OnResultListener {
	/**
	 * Created without a Looper, so it runs on the thread that constructs the ad, which must have
	 * one.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Request timeout, scheduled by loadFullScreenAd.
			case 256:
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdFailed("request >= " + requestTimeout);
					fullScreenAdListener = null;
				}
				break;
			// Dismiss timer. It falls through to default, which only breaks.
			case 1:
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdDismiss();
					fullScreenAdListener = null;
				}
			default:
				break;
			}
		}
	};
	
	
	private ViewGroup viewGroup;
	private AdWebClient adWebClient;
	protected AdWebView frontWebView;
	private String magic_key;
	private Context context;
	private FullScreenAdListener fullScreenAdListener;
	/**
	 * Lets the inner AdViewCallback call back into this object.
	 */
	private FullScreenAd fullScreenAd;
	private Ad adEntity;
	private int adSize;
	/**
	 * In milliseconds; values under 2000 set no timeout timer.
	 */
	private long requestTimeout;
	
	public FullScreenAd(Context context, 
						ViewGroup container,
						String magic_key, 
						FullScreenAdListener listener,
						long requestTimeout) {
		this.context = context;
		this.viewGroup = container;
		this.magic_key = magic_key;
		this.fullScreenAd = this;
		this.fullScreenAdListener = listener;
		this.adSize = AdSize.Size_NA;
		this.requestTimeout = requestTimeout;
		initAdView(context);
	}

	/**
	 * 生成广告切换动画
	 */
	private void generateSwitchAnime() {

		// Both animations come from the fade type for the current adSize.
		SwitchAnime swichAnime = SwitchAnimeFactory
				.getSwitchAnimation(SwitchAnimeFactory.FADE);

		// 设置当前的banner广告渐变动画
		Animation animation1 = swichAnime.getSwichInAnime(adSize);
		animation1.setAnimationListener(new SwicthAnimeListener());

		Animation animation2 = swichAnime.getSwichInAnime(adSize);

		frontWebView.setAnimation(animation2);

	}
	

	/**
	 * Sets up AdManager with the key before any request. adSize is always Size_NA coming from the
	 * constructor, so the fixed splash size is used.
	 */
	private void initAdView(Context context) {
		this.context = context;
		AdManager.getInstance().initAdManager(context, magic_key);
		if (adSize == AdSize.Size_NA) {
			adSize = AdSize.getFixSplash();
		}
		adWebClient = new AdWebClient(context);
		adWebClient.callback = new AdViewCallback();
		loadFullScreenAd();
	}

	/**
	 * 数据加载成功，开始执行广告切换动画
	 */
	private void onLoadAdFinish() {

		try {
			// The page is loaded, so the dismiss timer is cancelled, and the container's contents
			// are replaced by the ad view.
			mHandler.removeMessages(1);
			viewGroup.removeAllViews();
			viewGroup.addView(frontWebView);
			generateSwitchAnime();
			viewGroup.requestFocus();
			if (fullScreenAdListener != null) {
				fullScreenAdListener.onFullScreenAdShow();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (fullScreenAdListener != null) {
				fullScreenAdListener.onFullScreenAdFailed("AdView Error");
				fullScreenAdListener = null;
			}
		}

	}

	/**
	 * Impression URLs use task id 261. onResult and onError act only on 256, so these replies are
	 * ignored.
	 */
	private void showTrack(ArrayList<String> urls) {
		try {
			for (String url : urls) {
				HttpUtil.AddTaskToQueueHead(url, null, 261, new TrackParser(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadFullScreenAd() {
		try {
			// The dismiss timer is set even when the request is throttled or rejected below. By
			// then the listener is null, so it fires silently.
			mHandler.sendEmptyMessageDelayed(1, 5000);
			// Throttle: a request within 8000 ms of the last one fails. For example, a request
			// 5000 ms after the last is refused, while one at 9000 ms goes ahead and records the
			// time. abs also catches a clock set backwards.
			if (Math.abs(AdManager.splashLastUpdate - System.currentTimeMillis()) < 8000L) {
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdFailed("请求过于频繁!");
					fullScreenAdListener = null;
				}
				return;
			} else {
				AdManager.splashLastUpdate = System.currentTimeMillis();
			}

			JSONObject requestObj = new JSONObject();
			JSONObject adObj = new JSONObject();
			adObj.put(ParserTags.magic_key, magic_key);
			adObj.put(ParserTags.ad_type, 4);
			requestObj.put(ParserTags.ad, adObj);
			// Both the app and device descriptions must already exist, or the request fails with a
			// parameter error.
			if (App.app != null && Device.device != null) {
				requestObj.put(ParserTags.app, App.app);
				requestObj.put(ParserTags.device, Device.device);
			} else {
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdFailed("参数错误");
					fullScreenAdListener = null;
				}
				return;
			}
			requestObj.put("adwidth",
					AdSize.getAdWidth(adSize));
			requestObj.put("adheight",
					AdSize.getAdHeight(adSize));
			requestObj.put(ParserTags.pv, 3);
			SDKLog.e("interstitialAd", requestObj.toString());
			StringEntity entity = new StringEntity(requestObj.toString(),
					"utf-8");
			HttpUtil.AddTaskToQueueHead("https://api.adtrack.example/Api/AdTrack/index", entity, null, 256, new AdParser(),
					this);
			// Short timeouts are not enforced, so such a caller relies on the network reply alone.
			if (requestTimeout >= 2000) {
				mHandler.sendEmptyMessageDelayed(256, requestTimeout);
			}
		} catch (Exception e) {
			if (fullScreenAdListener != null) {
				fullScreenAdListener.onFullScreenAdFailed("AdView Error");
			}
		}
	}
	


	/**
	 * Only the ad request itself reports failure to the listener.
	 */
	@Override
	public void onError(Object object) {
		final TaskEntity entity = (TaskEntity) object;
		// 请求失败
		if (entity.taskId == 256) {
			if (fullScreenAdListener != null) {
				fullScreenAdListener.onFullScreenAdFailed(entity.errorMsg.errorMessage);
				fullScreenAdListener = null;
			}
		}
		
	}

	@Override
	public void onResult(Object object) {
		final TaskEntity entity = (TaskEntity) object;

		if (entity.taskId == 256) {
			final Ad ad = (Ad) entity.outObject;

			// code 0 means success. The view is built only while a listener remains, so a reply
			// after the timeout has fired is dropped.
			if (ad.code == 0) {
				mHandler.removeMessages(256);
				if (fullScreenAdListener != null) {
					String html = ad.html;
					AdWebView adView = new AdWebView(context);
					adView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					adView.setAd(ad);
					adView.setFullScreenAdListener(
							fullScreenAdListener);
					adView.getSettings().setSupportZoom(false);
					adView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
					adView.setWebViewClient(adWebClient);
					frontWebView = adView;
					adWebClient.setAd(ad);
					// The HTML is loaded with an empty base URL. Impressions are sent as soon as
					// loading starts, not when the view is shown.
					frontWebView.loadDataWithBaseURL("", html,
							"text/html", "UTF-8","");
					showTrack(ad.imp);
				}
				adEntity = ad;
			} else {
				// Resets the throttle so a retry after a refused ad is not blocked by the 8-second
				// rule.
				AdManager.splashLastUpdate = 0;
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdFailed(ad.msg);
					fullScreenAdListener = null;
				}
			}
		}
	}

	/**
	 * 广告切换动画监听
	 * 
	 */
	private class SwicthAnimeListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}
	
	/**
	 * 广告页面加载监听
	 * 
	 */
	private class AdViewCallback implements AdWebViewCallback {

		/**
		 * Starting the page cancels the 5-second dismiss timer. A finished load then shows the ad
		 * through onLoadAdFinish.
		 */
		@Override
		public void onPageStarted() {
			mHandler.removeMessages(1);
		}

		@Override
		public void onWebViewClick(WebView view) {
		}

		@Override
		public void onWebViewLoadFinish(WebView view) {
			fullScreenAd.onLoadAdFinish();
		}
	}
}
