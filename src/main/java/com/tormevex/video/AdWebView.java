/*
 * WebView that renders ads with JavaScript, DOM storage and cache-first loading. It records the
 * last touch-down and touch-up points. When page script reports a click through the "sqad" bridge,
 * each tracking url has its coordinate placeholders filled from those points and is queued. setAd
 * and the listener setters forward to the bridge.
 */
package com.tormevex.video;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tormevex.video.net.HttpUtil;

import java.util.ArrayList;

public class AdWebView extends WebView implements DownloadListener, WebViewOnClickCallBack {
	public static final String IT_CLK_PNT_DOWN_X = "IT_CLK_PNT_DOWN_X"; 
	public static final String IT_CLK_PNT_DOWN_Y= "IT_CLK_PNT_DOWN_Y"; 
	public static final String IT_CLK_PNT_UP_X = "IT_CLK_PNT_UP_X"; 
	public static final String IT_CLK_PNT_UP_Y= "IT_CLK_PNT_UP_Y"; 
	
	/**
	 * Last down and up coordinates in view pixels, 0 until the first touch, read by replace.
	 */
	float dx =0;
	float dy =0;
	float ux =0;
	float uy =0;
	
	JavaScriptInterface jsAgent;
	public Ad ad;
	
	AdWebView(Context context) {
		super(context);
		setAnimationCacheEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setAnimationCacheEnabled(true);
		setDrawingCacheEnabled(true);
		setOverScrollMode(View.OVER_SCROLL_NEVER);

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(true);
		setVerticalScrollbarOverlay(true);

		CookieManager.getInstance().setAcceptCookie(true);

		WebSettings mSettings = getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setDefaultTextEncodingName("utf-8");
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mSettings.setGeolocationEnabled(true);
		mSettings.setAllowFileAccess(false);
		mSettings.setSupportZoom(false);
		mSettings.setBuiltInZoomControls(false);
		mSettings.setSaveFormData(true);
		mSettings.setAppCacheEnabled(true);
		mSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mSettings.setLightTouchEnabled(true);
		mSettings.setLoadWithOverviewMode(true);
		mSettings.setUseWideViewPort(true);
		mSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		mSettings.setBlockNetworkImage(false);

		mSettings.setDomStorageEnabled(true);
		mSettings.setDatabaseEnabled(true);
		// Below API 19 database storage needs an explicit path; from 19 on WebView manages it
		// itself.
		if (Build.VERSION.SDK_INT < 19) {
		  mSettings.setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");	
		}
		mSettings.setAppCacheMaxSize(80 * 1024 * 1024); // 80M
		mSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		if (Build.VERSION.SDK_INT >= 16) {
			setScrollBarSize(2);
		}

		// Software rendering; this LOW priority replaces the HIGH set earlier, since the later
		// call wins.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);

		jsAgent = new JavaScriptInterface(context);
		// Below API 17 every public method of the bridge, getClass() included, is open to page
		// scripts, so the bridge is only added where @JavascriptInterface limits it.
		if (Build.VERSION.SDK_INT >= 17) {
			addJavascriptInterface(jsAgent, "sqad");
		}
		// The click callback is registered even where the bridge is not exposed, so there clicks
		// arrive only if jsAgent is invoked some other way.
		jsAgent.setWebViewOnClickCallBack(this);
	
		setDownloadListener(this);
	}
	
	@Override
	public void onWebViewClick(ArrayList<String> list) {
	  for (String u : list) {
	    sendTrack(replace(u));
	  }
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	  // Only DOWN and UP are recorded, so ux and uy hold the lift point; super still processes
	  // every event.
	  switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	      dx = event.getX();
	      dy = event.getY();
	      break;
	    case MotionEvent.ACTION_UP:
	      ux = event.getX();
	      uy = event.getY();
	      break;
	  }
	  return super.onTouchEvent(event);
	}
	
	// fills the click-point placeholders in a tracking url
	String replace(String u) {
	  // replaceAll reads the placeholder as a regex, but these names hold only letters and
	  // underscores, so they match literally. Example: dx 12.5 turns IT_CLK_PNT_DOWN_X into 12.5.
	  u = u.replaceAll(IT_CLK_PNT_DOWN_X, ""+dx);
	  u = u.replaceAll(IT_CLK_PNT_DOWN_Y, ""+dy);
    u = u.replaceAll(IT_CLK_PNT_UP_X, ""+ux);
    u = u.replaceAll(IT_CLK_PNT_UP_Y, ""+uy);
    return u;
	}

	/**
	 * Download requests from the page reach this empty method and nothing further is done with
	 * them.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
	}
	
	public void sendTrack(String u) {
	  try {
      HttpUtil.AddTaskToQueueHead(u, null, 261, new TrackParser(), null);
    } catch (Exception e) {
      e.printStackTrace();
    }
	}
	
	/**
	 * jsAgent is created in the constructor, so for instances built there the guard passes and ad
	 * is stored.
	 */
	public void setAd(Ad ad) {
		if (jsAgent != null) {
		  this.ad = ad;
			jsAgent.setAd(ad);
		}
	}

	public void setFullScreenAdListener(FullScreenAdListener l) {
		if (jsAgent != null) {
			jsAgent.setFullScreenAdListener(l);
		}
	}

	public void setInterstitialAdListener(InterstitialAdListener l) {
		if (jsAgent != null) {
			jsAgent.setInterstitialAdListener(l);
		}
	}

	public void setBannerListener(AdBannerListener l) {
		if (jsAgent != null) {
			jsAgent.setBannerListener(l);
		}
	}
}
