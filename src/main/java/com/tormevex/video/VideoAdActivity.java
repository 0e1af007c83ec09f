/*
 * Shows a full-screen video ad, then a landing page in a WebView once the video ends, and turns
 * clicks on that page into APK downloads or external intents. onCreate reads ad settings and lists
 * of tracking URLs from the launching intent, builds a black FrameLayout with a hidden WebView
 * layer beneath a VideoPlayerView, and plays a locally cached copy of the video when one exists.
 * Player callbacks drive the rest: the first play sends video_start tracking, completion swaps the
 * layers, sends impression tracking and shows the close button, and an error reports failure and
 * finishes. The isFailed flag keeps onDestroy from reporting a close after a failure has already
 * gone to the shared listener.
 */
package com.tormevex.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.MD5;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;
import com.tormevex.video.widget.Player;
import com.tormevex.video.widget.VideoPlayerListener;
import com.tormevex.video.widget.VideoPlayerView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class VideoAdActivity extends Activity implements View.OnTouchListener, DownloadListener,VideoPlayerListener {

	/**
	 * 广告点击的地址跳转
	 */
	private String lpg;
	/**
	 * Landing page view. It is loaded during onCreate while its layer is hidden, so the page is
	 * already loaded or loading when the video ends.
	 */
	private WebView adWebView;
	private FrameLayout contentView;

	// 上报地址
	private ArrayList<String> imp = new ArrayList<String>();
	/**
	 * Sent on every click-through path: a WebView touch on an .apk lpg, a WebView APK download,
	 * and each URL taken over in shouldOverrideUrlLoading.
	 */
	private ArrayList<String> click = new ArrayList<String>();
	/**
	 * Sent only once, on the first onVideoPlay, guarded by isStart.
	 */
	private ArrayList<String> video_start = new ArrayList<String>();

	// 第三方监控
	private ArrayList<String> down_succ = new ArrayList<String>();
	/**
	 * These monitor lists are not sent from this class; insertDownloadRecord flattens them with
	 * Utils.list2String and stores them on the download Record.
	 */
	private ArrayList<String> install_succ = new ArrayList<String>();

	private ArrayList<String> install_start = new ArrayList<String>();
	private ArrayList<String> down_start = new ArrayList<String>();
	private ArrayList<String> active = new ArrayList<String>();
	/**
	 * Stored on the download Record together with notify and pkg.
	 */
	private String app_name;

	private Context context;
	// 是否可以点击 开始
	private boolean isTouch = false;
	// 是否要跳过片头
	private boolean videoSkip = false;

	// 关闭按钮
	private ImageButton closeButton;

	/**
	 * When non-empty, this inline markup is loaded in place of any URL.
	 */
	private String html;

	private VideoPlayerView videoPlayerView;
	private FrameLayout webViewLayout;
	/**
	 * Required: onCreate calls finish when it is absent or empty. Its MD5 also names the cached
	 * video file.
	 */
	private String video_url;

	// 头视频的第三方地址
	private String video_hurl;
	/**
	 * Copied into the download Record; stays 0 when the extra is absent.
	 */
	private int notify;

	/**
	 * Handles only message 0, which attaches the close button to the top-right corner. Sending it
	 * with a zero delay still queues it, so the addView runs after the current callback returns.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				try {
					// Sizes are dp converted to pixels: at density 2.0 the button is 58x58 px. The
					// top and right margins are 13 raw pixels and are not scaled by density.
					float density = getResources().getDisplayMetrics().density;
					int leftMargin = (int) (0 * density);
					int layout_width = (int) (29 * density);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							layout_width, layout_width, Gravity.RIGHT
									| Gravity.TOP);
					params.setMargins(leftMargin, 13, 13, leftMargin);
					// A second message, after the button already has a parent, throws here, and
					// the empty catch turns that into a no-op.
					contentView.addView(closeButton, params);
					contentView.requestLayout();
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Set once the video ends; after that, pause and resume no longer touch the player.
	 */
	private boolean isComplete = false;
	/** Set once onVideoAdPlayFailed has been sent, so onDestroy does not send another. */
	private boolean isFailed = false;
	/**
	 * Package name of the advertised app, passed to DownloadService and stored on the Record.
	 */
	private String pkg;

	/**
	 * Stores the download record first, shows a toast, then asks DownloadService to start, with
	 * the URL under the lpg key and the package name under pkg.
	 */
	private void downloadApk(String video_url) {
		insertDownloadRecord(context, video_url);
		Utils.showToast(context, "\u6b63\u5728\u4e0b\u8f7d\u4e2d...\u8bf7\u7a0d\u5019!");
		Bundle bundle = new Bundle();
		bundle.putString(ParserTags.lpg, video_url);
		bundle.putString(ParserTags.pkg, pkg);
		DownloadService.actionDownloadService(context, DownloadService.ACTION_DOWNLOAD_START,
				bundle);

	}

	/**
	 * 插入应用下载记录
	 * 
	 * @param context
	 * @param url
	 */
	public void insertDownloadRecord(Context context, String url) {

		// Builds a Record from the current fields. Any exception is swallowed, so downloadApk
		// still starts the download when the record is not stored.
		try {
			Record r = new Record();
			r.setUrl(url);
			// The package name is set only when known; otherwise the Record keeps its default.
			if (!TextUtils.isEmpty(pkg)) {
				r.setPkgName(pkg);
			}
			r.setDownsucc(Utils.list2String(down_succ));
			r.setInstallsucc(Utils.list2String(install_succ));
			r.setAppactive(Utils.list2String(active));

			r.setNotify(notify);
			r.setAppname(app_name);

			r.setOwner(context.getPackageName());

			r.setDayofyear(Device.getToday());

			r.setInstallstart(Utils.list2String(install_start));
			r.setDownstart(Utils.list2String(down_start));

			DatabaseUtils.insertRecord(context, r);
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			context = this;

			// Window flags and requestFeature have to come before setContentView, because
			// requestFeature throws once content has been set.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			if (getIntent().hasExtra(ParserTags.video_url)) {
				video_url = getIntent().getStringExtra(ParserTags.video_url);
			}
			// finish only schedules the close, so the rest of onCreate still runs.
			if (TextUtils.isEmpty(video_url)) {
				finish();
			}

			// Each optional extra is copied only when present. addAll appends to the empty lists
			// created by the field initialisers.
			if (getIntent().hasExtra(ParserTags.imp)) {
				imp.addAll(getIntent().getStringArrayListExtra(ParserTags.imp));
			}
			if (getIntent().hasExtra(ParserTags.click)) {
				click.addAll(getIntent().getStringArrayListExtra(
						ParserTags.click));
			}

			if (getIntent().hasExtra(ParserTags.video_start)) {
				video_start.addAll(getIntent().getStringArrayListExtra(
						ParserTags.video_start));
			}

			if (getIntent().hasExtra(ParserTags.down_succ)) {
				down_succ.addAll(getIntent().getStringArrayListExtra(
						ParserTags.down_succ));
			}
			if (getIntent().hasExtra(ParserTags.install_succ)) {
				install_succ.addAll(getIntent().getStringArrayListExtra(
						ParserTags.install_succ));
			}

			if (getIntent().hasExtra(ParserTags.active)) {
				active.addAll(getIntent().getStringArrayListExtra(
						ParserTags.active));
			}

			if (getIntent().hasExtra(ParserTags.down_start)) {
				down_start.addAll(getIntent().getStringArrayListExtra(
						ParserTags.down_start));
			}
			if (getIntent().hasExtra(ParserTags.install_start)) {
				install_start.addAll(getIntent().getStringArrayListExtra(
						ParserTags.install_start));
			}

			if (getIntent().hasExtra(ParserTags.html)) {
				html = getIntent().getStringExtra(ParserTags.html);
			}

			if (getIntent().hasExtra(ParserTags.video_hurl)) {
				video_hurl = getIntent().getStringExtra(ParserTags.video_hurl);
			}

			if (getIntent().hasExtra(ParserTags.lpg)) {
				lpg = getIntent().getStringExtra(ParserTags.lpg);

			}

			if (getIntent().hasExtra(ParserTags.is_touch)) {
				isTouch = getIntent().getBooleanExtra(ParserTags.is_touch,
						false);
			}

			if (getIntent().hasExtra(ParserTags.pkg)) {
				pkg = getIntent().getStringExtra(ParserTags.pkg);

			}
			if (getIntent().hasExtra(ParserTags.app_name)) {
				app_name = getIntent().getStringExtra(ParserTags.app_name);
			}

			if (getIntent().hasExtra(ParserTags.notify)) {
				notify = getIntent().getIntExtra(ParserTags.notify, 0);
			}

			// The skip flag is read with a literal key rather than a ParserTags constant.
			if (getIntent().hasExtra("video_skip")) {
				videoSkip = getIntent().getBooleanExtra(
						"video_skip", false);
			}

			contentView = new FrameLayout(this);
			contentView.setBackgroundColor(Color.BLACK);

			isComplete=false;
			webViewLayout = new FrameLayout(this);

			adWebView = new WebView(this);

			adWebView.setAnimationCacheEnabled(true);
			adWebView.setDrawingCacheEnabled(true);
			adWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			adWebView.setHorizontalScrollBarEnabled(false);
			adWebView.setVerticalScrollBarEnabled(true);
			adWebView.setVerticalScrollbarOverlay(true);

			// CookieManager is a process-wide singleton, so this setting affects every WebView in
			// the app.
			CookieManager.getInstance().setAcceptCookie(true);

			WebSettings adWebViewSettings = adWebView.getSettings();
			// JavaScript, pop-up windows, DOM storage and databases are enabled for the ad page's
			// scripts; file access is disabled.
			adWebViewSettings.setJavaScriptEnabled(true);
			adWebViewSettings.setDefaultTextEncodingName("utf-8");
			adWebViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			adWebViewSettings.setGeolocationEnabled(true);
			adWebViewSettings.setAllowFileAccess(false);
			adWebViewSettings.setSaveFormData(true);
			adWebViewSettings.setAppCacheEnabled(false);
			adWebViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			adWebViewSettings.setLightTouchEnabled(true);
			adWebViewSettings.setSavePassword(true);

			adWebViewSettings.setSupportZoom(true);
			adWebViewSettings.setBuiltInZoomControls(true);
			adWebViewSettings.setLoadWithOverviewMode(true);
			adWebViewSettings.setUseWideViewPort(true);
			adWebViewSettings.setRenderPriority(RenderPriority.HIGH);

			adWebViewSettings.setDomStorageEnabled(true);
			adWebViewSettings.setDatabaseEnabled(true);
			// Before KitKat the WebView database path has to be set explicitly; from KitKat on the
			// system manages it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				adWebViewSettings.setDatabasePath("/data/data/"
						+ getPackageName() + "/databases/");
			}

			// Cache limit of 1024*1024*80 = 83,886,080 bytes (80 MB).
			adWebViewSettings.setAppCacheMaxSize(1024 * 1024 * 80);
			File file = getCacheDir();
			if (file != null) {
				adWebViewSettings.setAppCachePath(file.getAbsolutePath());
			}

			adWebViewSettings
					.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				adWebView.setScrollBarSize(2);
				adWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}

			adWebView.setBackgroundColor(ContextCompat.getColor(this,
					android.R.color.white));

			// Navigation goes through LPGClient, JavaScript dialogs and geolocation through
			// LPGWebChromeClient, and file downloads through this activity's onDownloadStart.
			adWebView.setWebViewClient(new LPGClient());
			adWebView.setWebChromeClient(new LPGWebChromeClient());
			adWebView.setDownloadListener(this);

			adWebView.getSettings().setDefaultTextEncodingName("UTF-8");

			// Source order: inline html first, then the head-video URL, then lpg.
			if (TextUtils.isEmpty(html)) {
				if (!TextUtils.isEmpty(video_hurl)) {
					SDKLog.e("Debug", "load video_hurl " + video_hurl);
					adWebView.loadUrl(video_hurl);

				} else {
					SDKLog.e("Debug", "load lpg " + lpg);
					adWebView.loadUrl(lpg);
				}

			} else {
				// Loaded with an empty base URL and an empty history URL.
				adWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8",
						"");
			}

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			webViewLayout.addView(adWebView, params);
			// Stays hidden until onVideoComplete makes it visible.
			webViewLayout.setVisibility(View.GONE);

			contentView.addView(webViewLayout, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			// Added after the WebView layer, so it draws on top and covers the page during
			// playback.
			videoPlayerView = new VideoPlayerView(this);
			contentView.addView(videoPlayerView,
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));
			// 优先播放已缓存到本地的视频
			File video=new File(DownloadService.DL_PATH+MD5.getMD5(video_url));
			// The cache file is DownloadService.DL_PATH plus the MD5 of video_url. If that file
			// exists the local copy plays; otherwise the URL is streamed.
			if(video.exists()){
				
				videoPlayerView.playAd(video.getPath());
			}else{
			videoPlayerView.playAd(video_url);
			}
			// Player events from here on reach this activity's VideoPlayerListener methods.
			videoPlayerView.addCallback(this);

			setContentView(contentView);

			// The close button is built here but attached later through mHandler. A failure to
			// load the asset is swallowed so the ad still shows.
			try {
				closeButton = new ImageButton(this);
				InputStream closeImage = getAssets().open("tormevex_close.png");
				Drawable drawable = Drawable.createFromStream(closeImage,
						"tormevex_close.png");
				closeImage.close();

				closeButton.setBackgroundDrawable(drawable);
				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} catch (Exception e) {
			}

			// Tap handling on the page is enabled only when the intent asks for it.
			if (isTouch) {
				adWebView.setOnTouchListener(this);
			}

			// With videoSkip the close button appears at once instead of after the video.
			if (videoSkip) {

				mHandler.sendEmptyMessageDelayed(0, 0);

			}

		} catch (Throwable e) {
			e.printStackTrace();

			// Any setup failure is reported to the listener once, and isFailed stops onDestroy
			// from also reporting a close.
			if (TormeVexVideo.getInstance().getVideoAdListener() != null) {
				TormeVexVideo.getInstance().getVideoAdListener()
						.onVideoAdPlayFailed(e.getMessage());
			}
			isFailed = true;
			finish();
		}
	}

	@Override
	protected void onDestroy() {

		try {
			// Close is reported only when the player was built. stopAd ends playback before the
			// reference is dropped.
			if (videoPlayerView != null) {

				// A close or click-through before the end is no failure; a failure was reported
				// where it happened.
				if(!isFailed){
			
					if (TormeVexVideo.getInstance().getVideoAdListener() != null) {
						TormeVexVideo.getInstance().getVideoAdListener()
								.onVideoAdClose();
					}
				}
				
				videoPlayerView.stopAd();
				videoPlayerView = null;
			}

			System.gc();
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {

		super.onDetachedFromWindow();
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimeType, long contentLength) {
		SDKLog.e("onDownloadStart ", " --> " + url + mimeType);

		// Only APK downloads are acted on; other MIME types are ignored and the page stays open.
		if (mimeType.equals("application/vnd.android.package-archive")) {
			downloadApk(url);
			sendTrack(click);
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses return false without calling super, so Activity's own key-down handling for
		// back is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses only while the video is still the active layer.
		if (videoPlayerView != null && !isComplete) {
			videoPlayerView.pause();

		}

	}

	@Override
	protected void onResume() {

		// The player resumes before super.onResume runs, and only while the video has not
		// completed.
		if (videoPlayerView != null && !isComplete) {
			videoPlayerView.resume();
		}

		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		try {

			// 如果用户设置webview 可点击
			if (v == adWebView) {
				// Acts on finger lift only. The method always returns false, so the WebView still
				// receives every touch.
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_UP:

					// The download starts only when lpg ends in .apk; other pages handle taps as
					// usual.
					if (lpg.endsWith(".apk")) {

						sendTrack(click);
						downloadApk(lpg);
						finish();
					}

					break;
				}

			}
		} catch (Exception e) {
		}

		return false;
	}

	private class LPGClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops loading any page whose certificate check fails.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The return value tells WebView whether the app took the URL; http and https set it
			// to false.
			boolean isSchemeClick = true;
			try {

				final Uri parsedUri = Uri.parse(url);
				String scheme = parsedUri.getScheme();
				// Lowercasing lets HTTP or Https match. A URL with no scheme makes getScheme
				// return null, throws here, and the catch falls back to the default handling.
				scheme = scheme.toLowerCase();
				if (scheme.equals("http") || scheme.equals("https")) {

					String path = parsedUri.getPath().toLowerCase();
					// Only the path is checked, so .../app.apk?x=1 still counts as an APK.
					if (path.endsWith(".apk")) {
						SDKLog.e("shouldOverrideUrlLoading ", " --> "
								+ url);
						sendTrack(click);

						downloadApk(url);

						finish();
						isSchemeClick = false;

					} else {
						// Ordinary web links stay in this same WebView.
						view.loadUrl(url);
						isSchemeClick = false;
					}
				} else if (scheme.equals("tel")) {

					// 调用系统拨号器
					sendTrack(click);
					// tel and sms open the system handler but keep the ad open; the return stays
					// true, so the WebView does not load them itself.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);

				} else if (scheme.equals("sms")) {
					// 调用短信服务
					sendTrack(click);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);

				} else {
					// Any other scheme goes to the system and closes the ad. If no app can handle
					// it, startActivity throws and the catch falls back to the default handling.
					sendTrack(click);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);

					finish();

				}

			} catch (Exception e) {
				e.printStackTrace();
				isSchemeClick = super.shouldOverrideUrlLoading(view, url);
			}
			return isSchemeClick;
		}

	}

	private class LPGWebChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsHidePrompt() {

			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Geolocation requests are always denied, and retain is false, so the choice is not
			// remembered.
			callback.invoke(origin, false, false);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// The alert shows only while the activity is not finishing. The JavaScript result is
			// confirmed at once, so the page does not wait for the button, and true is returned in
			// every case.
			if (!isFinishing()) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						VideoAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
						.setMessage(message)
						.setPositiveButton("\u786e\u5b9a",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				alertDialog.show();
				result.confirm();
			}
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {

			// Resolves every confirm() in the page as accepted before the default handling runs.
			result.confirm();
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			// Each prompt is confirmed at once, without user input.
			result.confirm();

			return super.onJsPrompt(view, url, message, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Page progress and title are forwarded to the activity window.
			VideoAdActivity.this.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			VideoAdActivity.this.setTitle(title);
			super.onReceivedTitle(view, title);
		}

	}

	@Override
	public void onVideoClick(Player player) {
		
	}

	@Override
	public void onVideoComplete(Player player) {
		// Notifies the listener, marks the video complete, swaps the layers and sends impression
		// tracking. The finally block shows the close button even if one of these steps throws.
		try {
			if (TormeVexVideo.getInstance().getVideoAdListener() != null) {
				TormeVexVideo.getInstance().getVideoAdListener()
						.onVideoAdPlayComplete();
			}
			
			isComplete = true;
			videoPlayerView.setVisibility(View.GONE);
			adWebView.requestFocus();
			adWebView.requestLayout();
			webViewLayout.setVisibility(View.VISIBLE);

			sendTrack(imp);
		} catch (Exception e) {
		} finally {
			mHandler.sendEmptyMessageDelayed(0, 0);
		}
	}

	@Override
	public void onVideoError(Player player) {
		// Reports the failure and sets isFailed before finishing, so onDestroy does not also
		// report a close.
		if (TormeVexVideo.getInstance().getVideoAdListener() != null) {
			TormeVexVideo.getInstance().getVideoAdListener()
					.onVideoAdPlayFailed("Video player error");
		}
		isFailed = true;
		finish();
	}

	@Override
	public void onVideoPause(Player player) {
		
		
	}

	/**
	 * Guards video_start tracking so it is sent at most once per activity instance.
	 */
	boolean isStart = false;

	@Override
	public void onVideoPlay(Player player) {
		if (!isStart) {
			sendTrack(video_start);

			isStart = true;
		}
		
	}

	@Override
	public void onVideoProgress(Player player, int currentTime, int totalTime) {
		// Forwards every progress tick with the player's current and total time.
		if (TormeVexVideo.getInstance().getVideoAdListener() != null) {
			TormeVexVideo.getInstance().getVideoAdListener()
					.onVideoAdPlayProgress(currentTime,totalTime);
		}
	}

	@Override
	public void onVideoResume(Player player) {
	
		
	}

	@Override
	public void onVideoVolumeChanged(Player player, int volume) {

		
	}
	/**
	 * Queues each URL at the head of HttpUtil's queue with a TrackParser for the reply, passing
	 * the value 260 unchanged. An exception is logged and the remaining URLs are skipped.
	 */
	public void sendTrack(ArrayList<String> list) {
		try {

			for (String url : list) {
				HttpUtil.AddTaskToQueueHead(url, null,
						260, new TrackParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
