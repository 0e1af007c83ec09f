/*
 * Shows server-fetched HTML banner ads in two web views held by a ViewSwitcher, refreshing on a
 * timer and overlaying a close button. The handler's message 256 sends a request and reschedules
 * itself every requestInterval seconds. The HTTP result comes back through onResult or onError,
 * and a successful ad is posted back as message 261, which loads its HTML into frontWebView or
 * backWebView. When a page finishes loading, onLoadAdFinish places that web view in the switcher,
 * reports onAdShow and sends impression tracks. Attach, detach, pause, destory and
 * setRefreshInterval start or stop the timer, with -1 meaning stopped.
 */
package com.tormevex.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.tormevex.video.animation.SwitchAnime;
import com.tormevex.video.animation.SwitchAnimeFactory;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.PreferencesHelper;
import com.tormevex.video.utils.SDKLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Implements OnResultListener so HttpUtil tasks queued with this as listener report back through
 * onResult and onError.
 */
public class AdBanner extends FrameLayout implements TaskEntity.OnResultListener {

	/** 是否已附加到窗口 */
	private volatile boolean isOnScreen;
	/** 广告尺寸类型 */
	protected int adSize;
	/** 每个应用一个，由服务端派发 */
	private String magic_key;
	/** 正面广告 */
	protected AdWebView frontWebView;
	/** 反面广告 */
	protected AdWebView backWebView;
	/** view切换器 */
	protected ViewSwitcher viewSwitcher;
	protected Context context;
	/** 广告监听器 */
	protected AdBannerListener adListener;
	/** adbanner */
	private AdBanner adbanner;
	/**
	 * One client serves both web views; setAd is called on it before each load so it carries the
	 * latest ad, and its callback drives onLoadAdFinish.
	 */
	private AdWebClient adWebClient;
	/** 如果需要自动切换，在此设定切换动画类型 */
	private int animeType;
	/** 记录每次进入的切换动画类型 */
	private int lastAnimeType;

	/**
	 * The key is normalized and the size resolved in initAdView, which every constructor ends
	 * with.
	 */
	public AdBanner(Context context, int adSize, String magic_key) {
		super(context);
		this.context = context;
		this.magic_key = magic_key;
		this.adSize = adSize;
		this.adbanner = this;
		initAdView(context);
	}
	
	public AdBanner(Context context,String magic_key){
		super(context);
		this.context = context;
		this.magic_key = magic_key;
		this.adSize = AdSize.Size_NA;
		this.adbanner = this;
		initAdView(context);
	}

	@SuppressWarnings("deprecation")
	public AdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		this.adSize = AdSize.Size_NA;

		String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
		this.adSize = attrs.getAttributeIntValue(namespace, "adSize",AdSize.Size_NA);
		this.magic_key = attrs.getAttributeValue(namespace, "magic_key");

		this.adbanner = this;
		initAdView(context);
	}

	/** 随机生成切换动画 */
	private void generateSwitchAnime() {
		// Animations are rebuilt only when the random type differs from the last one; otherwise
		// the switcher keeps its current pair. The out animation's listener calls switchAdView
		// when it ends.
		int type = SwitchAnimeFactory.randomAnimeType();
		if (lastAnimeType != type) {
			lastAnimeType = type;
			SwitchAnime anime = SwitchAnimeFactory.getSwitchAnimation(type);

			Animation a = anime.getSwichInAnime(adSize);
			viewSwitcher.setInAnimation(a);
			a = anime.getSwitchOutAnime(adSize);
			a.setAnimationListener(new SwicthAnimeListener());
			viewSwitcher.setOutAnimation(a);
		}
	}

	private void initAdView(final Context context) {
		this.setAnimationCacheEnabled(true);
		isOnScreen = false;
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		this.animeType = 1;
		this.lastAnimeType = 1;
		// Removes spaces and lowercases the key before AdManager and ConfigureModule see it, so
		// every later lookup uses the same form; "Ab Cd" becomes "abcd".
		magic_key = this.magic_key.replace(" ", "").toLowerCase();
		AdManager.getInstance().initAdManager(context, this.magic_key);
		adWebClient = new AdWebClient(context);
		adWebClient.callback = new AdViewCallback();
		// Size_NA means no size was given by the constructor or layout; the fixed banner size is
		// used instead.
		if (adSize == AdSize.Size_NA)
		this.adSize = AdSize.getFixAdBanner();
		viewSwitcher = new ViewSwitcher(context);
		// The switcher is sized to the ad's pixel dimensions, centred in this layout and clipped
		// on both axes.
		LayoutParams lp = new LayoutParams(AdSize.getAdWidth(adSize),
				AdSize.getAdHeight(adSize), Gravity.CENTER | Gravity.CLIP_VERTICAL | Gravity.CLIP_HORIZONTAL);

		viewSwitcher.setLayoutParams(lp);
		addView(viewSwitcher);

		// Field initializers such as requestInterval = 20 and mHandler run before any constructor
		// body, so a configured "interval" set here is not overwritten; an unparsable value
		// silently leaves 20.
		try {
			if (ConfigureModule.getConfigureData(this.magic_key, "interval") != null)
				this.requestInterval = Integer
						.parseInt(ConfigureModule.getConfigureData(
								this.magic_key, "interval")
								.toString());
		} catch (Exception e) {
		}
	}

	/** 刷新间隔（秒），默认20秒 */
	private int requestInterval = 20;
	/** 关闭广告后再次请求的延迟（秒） */
	private int Delay_2Mins = 120;
	/**
	 * Created with no Looper argument, so it is bound to the looper of the thread that constructs
	 * the view.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 256: // 请求广告
				
				// -1 stops the cycle: the message then neither sends nor reschedules. Otherwise
				// the timer keeps running even without window focus, and removeMessages keeps only
				// one pending 256; with interval 20 the next one fires after 20000 ms.
				if (requestInterval != -1) {
					if(adbanner.hasWindowFocus()){
						sendADRequest();
					}
					mHandler.removeMessages(256);	
					mHandler.sendEmptyMessageDelayed(256, requestInterval * 1000);
				}
				
				break;
			case 261: // 广告数据已返回，加载到WebView
				Ad ad = (Ad) msg.obj;
				final String html = ad.html;
				// The first ad, and the first after the close button emptied the switcher, goes to a
				// new frontWebView; every later ad reuses backWebView, which is reloaded in place.
				if (frontWebView == null || viewSwitcher.getChildCount() == 0) {
					frontWebView = new AdWebView(context);
					adWebClient.setAd(ad);
					frontWebView.setAd(ad);
					frontWebView.getSettings().setSupportZoom(false);
					frontWebView.setBackgroundColor(Color.TRANSPARENT);
					frontWebView.setWebViewClient(adWebClient);
					frontWebView.loadDataWithBaseURL("", html, "text/html",
							"UTF-8", "");
					if (adListener != null)
						frontWebView.setBannerListener(adListener);
				} else {
					// backWebView is created once and reused for every later ad.
					if (backWebView == null) {
						backWebView = new AdWebView(context);
						backWebView.setBackgroundColor(Color.TRANSPARENT);
						backWebView.getSettings().setSupportZoom(false);
					}
					adWebClient.setAd(ad);
					backWebView.setAd(ad);
					backWebView.setWebViewClient(adWebClient);
					backWebView.loadDataWithBaseURL("", html, "text/html",
							"UTF-8", "");
					if (adListener != null)
						backWebView.setBannerListener(adListener);
				}
				break;
			default:
				break;
			}
		}
	};
	private boolean status;
	/**
	 * zero and one wrap the switcher's first and second child; they are created lazily in
	 * onLoadAdFinish and nulled by destory.
	 */
	FrameLayout zero=null;
	FrameLayout one=null;

	/**
	 * Runs switchAdView when the out animation finishes.
	 */
	private class SwicthAnimeListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			switchAdView();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}
	/**
	 * Only load completion triggers work; it hands control to onLoadAdFinish.
	 */
	private class AdViewCallback implements AdWebViewCallback {

		@Override
		public void onPageStarted() {
		}

		@Override
		public void onWebViewClick(WebView url) { //点击回调
		}

		@Override
		public void onWebViewLoadFinish(WebView view) {
			adbanner.onLoadAdFinish();
		}

	}

	/** 广告加载成功 */
	private void onLoadAdFinish() {
		// New animations are set before the displayed child changes so that change uses them.
		generateSwitchAnime();
		if(zero==null){
			zero=new FrameLayout(context);
		}
		if(one==null){
			one=new FrameLayout(context);
		}
		try{
			View view=null;
			switch (viewSwitcher.getChildCount()) {
			case 0:
				
				// Semi-transparent black: alpha 144 of 255, about 56 percent opaque.
				zero.setBackgroundColor(Color.argb(144, 0, 0, 0));
				FrameLayout fl=new FrameLayout(this.context);
				fl.removeAllViews();
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				try {
					ImageButton close_btn=new ImageButton(context);
					InputStream closeImage = context.getAssets().open("tormevex_close.png");
					close_btn.setBackgroundDrawable(Drawable.createFromStream(closeImage,"tormevex_close.png"));
					closeImage.close();
					// The margin is always 0; dp25 converts 25 dp to pixels, e.g. 50 px at density
					// 2.0, while the right margin of 13 is raw pixels.
					int margin = (int) (0.0f * dm.density);  
					int dp25 = (int) (25 * dm.density); 
					FrameLayout.LayoutParams close_btn_fl = new FrameLayout.LayoutParams(dp25, dp25, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					close_btn_fl.setMargins(margin, margin, 13, margin);
					
					// A view can have only one parent and addView throws IllegalStateException
					// otherwise, so the web view is removed from its previous container first.
					ViewParent pfl = frontWebView.getParent();
					//如果不为null
					if(pfl != null){
					if(pfl instanceof ViewGroup){
					((ViewGroup) pfl).removeAllViews();
					}}
					// The web view and button are added only after the asset opens; if opening
					// throws, fl stays empty and the empty container is still shown below.
					fl.addView(frontWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					fl.addView(close_btn, close_btn_fl);
					
					//点击关闭按钮
					close_btn.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try{
								// Stops the timer and empties the switcher, so the next 261 takes
								// the frontWebView branch, then schedules a request after
								// Delay_2Mins (120000 ms) instead of requestInterval. If
								// requestInterval is -1 by then, that message does nothing.
								mHandler.removeMessages(256);	
								viewSwitcher.removeAllViews();
								if(adListener!=null){
									adListener.onAdClose();
								}
								mHandler.sendEmptyMessageDelayed(256, Delay_2Mins * 1000);
							}catch (Exception e) {
							}
						}
						
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
				zero.removeAllViews();
				zero.addView(fl);
				view=zero;
				viewSwitcher.addView(view);
				if(adListener!=null){
					adListener.onAdShow(adbanner); //回调：广告展示
				}

				// Sends one HTTP task per impression URL of the ad now shown.
				showTrack(frontWebView.ad.imp); //展示追踪
				break;
			case 1:
				one.setBackgroundColor(Color.argb(144, 0, 0, 0));
				FrameLayout fl1=new FrameLayout(this.context);
				fl1.removeAllViews();
				DisplayMetrics dm1 = context.getResources().getDisplayMetrics();
				try {
					ImageButton close_btn=new ImageButton(context);
					InputStream closeImage = context.getAssets().open("tormevex_close.png");
					close_btn.setBackgroundDrawable(Drawable.createFromStream(closeImage,"tormevex_close.png"));
					closeImage.close();
					int margin = (int) (0.0f * dm1.density);  
					int dp25 = (int) (25 * dm1.density); 
					FrameLayout.LayoutParams close_btn_fl = new FrameLayout.LayoutParams(dp25, dp25, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					close_btn_fl.setMargins(margin, margin, 13, margin);
					ViewParent pfl = backWebView.getParent();
					if(pfl != null){
					if(pfl instanceof ViewGroup){
					((ViewGroup) pfl).removeAllViews();
					}}
					fl1.addView(backWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					fl1.addView(close_btn, close_btn_fl);
					close_btn.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try{
								mHandler.removeMessages(256);	
								viewSwitcher.removeAllViews();
								if(adListener!=null){
									adListener.onAdClose();
								}
								mHandler.sendEmptyMessageDelayed(256, Delay_2Mins * 1000);
							}catch (Exception e) {
							}
						}
						
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
				one.removeAllViews();
				one.addView(fl1);
				view=one;
				// The front view is detached from the shared client, which now carries the back
				// ad, so its later page events no longer reach that client.
				frontWebView.setWebViewClient(null);
				viewSwitcher.addView(view);
				// Changing the displayed child plays the in and out animations set by
				// generateSwitchAnime.
				viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(view));
				if(adListener!=null){
					adListener.onAdShow(adbanner);
				}
				showTrack(backWebView.ad.imp);
				break;
			// The switcher already holds both wrappers, so one is refilled in place and not added
			// again.
			case 2:
				one.setBackgroundColor(Color.argb(144, 0, 0, 0));
				FrameLayout fl2=new FrameLayout(this.context);
				fl2.removeAllViews();
				DisplayMetrics dm2 = context.getResources().getDisplayMetrics();
				try {
					ImageButton close_btn=new ImageButton(context);
					InputStream closeImage = context.getAssets().open("tormevex_close.png");
					close_btn.setBackgroundDrawable(Drawable.createFromStream(closeImage,"tormevex_close.png"));
					closeImage.close();
					int margin = (int) (0.0f * dm2.density);  
					int dp25 = (int) (25 * dm2.density); 
					FrameLayout.LayoutParams close_btn_fl = new FrameLayout.LayoutParams(dp25, dp25, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					close_btn_fl.setMargins(margin, margin, 13, margin);
					ViewParent pfl = backWebView.getParent();
					if(pfl != null){
					if(pfl instanceof ViewGroup){
					((ViewGroup) pfl).removeAllViews();
					}}
					fl2.addView(backWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					fl2.addView(close_btn, close_btn_fl);
					close_btn.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							try{
								mHandler.removeMessages(256);	
								viewSwitcher.removeAllViews();
								if(adListener!=null){
									adListener.onAdClose();
								}
								mHandler.sendEmptyMessageDelayed(256, Delay_2Mins * 1000);
							}catch (Exception e) {
							}
						}
						
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
				one.removeAllViews();
				one.addView(fl2);
				view=one;
				frontWebView.setWebViewClient(null);
				viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(view));
				if(adListener!=null){
					adListener.onAdShow(adbanner);
				}
				showTrack(backWebView.ad.imp);
				break;
			default:
				break;
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		
	}

	/** 获取广告 */
	private void sendADRequest() {
		// Runs only while attached and VISIBLE; otherwise the listener gets onAdError.
		if (isOnScreen&&getVisibility()==View.VISIBLE) {
			// A "status" of false disables requests; a missing status counts as enabled.
			if(ConfigureModule.getConfigureData(magic_key, "status")!=null && 
					!Boolean.parseBoolean(ConfigureModule.getConfigureData(magic_key, "status").toString())){
				SDKLog.d("error","This AdBanner is disabled");
				return;
			}
			int times = 0;
			if(ConfigureModule.getConfigureData(magic_key, "frequency") != null){
				int fr=Integer.parseInt(ConfigureModule.getConfigureData(magic_key, "frequency").toString());
				// A count stored on an earlier day is stale and counts as 0.
				times = PreferencesHelper.getInstance(context).getBLastTime() == Device.getToday()
						? PreferencesHelper.getInstance(context).getBannerTimes() : 0;
				SDKLog.e("AdBanner", fr+" <---> "+times);
				// The stored count is compared with "frequency" before incrementing, so fr requests
				// pass on one day: with fr = 5 requests run at counts 0..4 and stop at 5.
				if(times>=fr){
					Log.d("error", "This AdBanner's frequency limited "+times);
					return;
				}
			}
			try {
				// Body shape: {ad:{magic_key, ad_type:2}, app, device, adwidth, adheight, pv:3},
				// with ad size in pixels.
				JSONObject param = new JSONObject();
				JSONObject ad = new JSONObject();
				ad.put(ParserTags.magic_key, magic_key);
				ad.put(ParserTags.ad_type, 2);
				param.put(ParserTags.ad, ad);
				// Without app or device info no request is sent; the listener is told.
				if (App.app != null && Device.device != null) {
					param.put(ParserTags.app, App.app);
					param.put(ParserTags.device, Device.device);
				} else {
					if (adListener != null)
						adListener.onAdError("参数错误");
					return;
				}
				param.put("adwidth",AdSize.getAdWidth(adSize));
				param.put("adheight",AdSize.getAdHeight(adSize));
				param.put(ParserTags.pv,3);
				SDKLog.e("fetchedVideoAd", param.toString());
				// Queued at the head with task id 256 and AdParser; the parsed Ad returns through
				// onResult or onError.
				HttpUtil.AddTaskToQueueHead("https://mob.adserver.example/Api/AdTrack/index",
						new StringEntity(param.toString(), "utf-8"), null,
						256, new AdParser(), this);
				// The count is updated when the request is queued, not when it succeeds: a new day
				// stores 1 and saves the date, the same day stores times+1. With no "frequency"
				// setting times stays 0, so same-day calls store 1.
				int today = Device.getToday();
				if(PreferencesHelper.getInstance(context).getBLastTime() != today){
					PreferencesHelper.getInstance(context).saveBannerTimes(1);
					PreferencesHelper.getInstance(context).saveBLastTime();
				}else{
					PreferencesHelper.getInstance(context).saveBannerTimes(times+1);
				}
			} catch (Exception e) {
				if (adListener != null)
					adListener.onAdError("参数错误");
			}
		} else {
			SDKLog.d("AdBanner", "This AdBanner is invisible");
			if (adListener != null) {
				adListener.onAdError("This AdBanner is invisible");
			}
		}
	}
	

	/** 发送show track */
	private void sendShowTrack(ArrayList<String> impTrack) {
		try {
			for (String string : impTrack) {
				HttpUtil.AddTaskToQueueHead(string, null,
						260,
						new TrackParser(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//展示追踪
	private void showTrack(ArrayList<String> imp) {
		try {
			for (String string : imp) {
				HttpUtil.AddTaskToQueueHead(string, null,
						261,
						new TrackParser(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/** 销毁广告视图 */
	public void destory() {
		try {
			requestInterval = -1;
			this.mHandler.removeMessages(256);	
			if(adListener!=null){
				adListener=null;
			}
			viewSwitcher.removeAllViews();	
			if (frontWebView != null) frontWebView.destroy();
			if (backWebView != null) backWebView.destroy();
			frontWebView=null;
			backWebView=null;
			one=null;
			zero=null;
		} catch (Exception e) {
		}
		
	}

	@Override
	public int getVisibility() {
		return super.getVisibility();
	}

	@Override
	protected void onAttachedToWindow() {
		SDKLog.e("onAttachedToWindow ", requestInterval+" requestInterval ");
		// isOnScreen is set before the request so sendADRequest's visibility check passes; one
		// request goes out now and the next after requestInterval seconds.
		isOnScreen = true;
		setRefreshInterval(requestInterval);
		if(requestInterval!=-1){
			sendADRequest();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		isOnScreen = false;
		// This sets requestInterval to -1, so a later reattach stays stopped unless
		// setRefreshInterval is called with a positive value.
		setRefreshInterval(-1);
		super.onDetachedFromWindow();
	}

	@Override
	public void onError(Object task) {
		TaskEntity taskEntity = (TaskEntity) task;
		if (taskEntity.taskId == 256) {
			if (adListener != null)
				adListener.onAdError(taskEntity.errorMsg.errorMessage);
			setRefreshInterval(requestInterval);
		}
	}

	@Override
	public void onResult(Object task) {
		TaskEntity taskEntity = (TaskEntity) task;
		if (taskEntity.taskId == 256) {
			Ad ad = (Ad) taskEntity.outObject;
			// Code 0 means success; the ad is posted to mHandler so the web view work runs on that
			// handler's looper thread.
			if (ad.code == 0) {
				mHandler.sendMessage(ActionMessage.obtain(
						261, ad));
			} else {
				if (adListener != null)
					adListener.onAdError(ad.msg);
				setRefreshInterval(requestInterval);
			}
		} 
	}

	/* 切换广告视图 */
	public void switchAdView() {
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		SDKLog.e("onWindowFocusChanged ", hasWindowFocus + " hasWindowFocus");
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		SDKLog.e("onVisibilityChanged ", visibility + " visibility");
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		SDKLog.e("onWindowVisibilityChanged ", visibility + " visibility");
	}

	/**
	 * Same stop as destory without releasing views; onAttachedToWindow will not restart it.
	 */
	public void pause() {
		try {
			requestInterval = -1;
			this.mHandler.removeMessages(256);	
		} catch (Exception e) {
		}
	}
	public void setAdBannerListener(AdBannerListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Both 0 and -1 stop the timer. Other values are seconds; any pending 256 is cleared first, so
	 * 30 gives exactly one request pending in 30000 ms.
	 */
	public void setRefreshInterval(int interval) {
		if (interval == -1||interval==0) {   
			requestInterval = -1;
			this.mHandler.removeMessages(256);	
		} else {
			requestInterval = interval;
			this.mHandler.removeMessages(256);	
			this.mHandler.sendEmptyMessageDelayed(256, requestInterval * 1000);
		}
	}
}
