/*
 * Handles link taps inside an ad WebView. Each tap notifies the callback, fires the ad's click
 * trackers, then picks a route. A resolvable deep link goes first. Next come download links
 * through DownloadService with a stored record, then the landing page in AdActivity, then an
 * external viewer, with AdActivity as fallback. Non-http schemes and any exception fall back to
 * the WebView's default handling. setAd must be called before a tap, since ad is read without a
 * null check.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

import java.util.ArrayList;

class AdWebClient extends WebViewClient {
	public AdWebViewCallback callback;
	private Context context;
	private Ad ad;

	public AdWebClient(Context context) {
		this.context = context;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The callback is optional; ShowWindowAdvertUtils.remove runs only when one is set.
		if (callback != null) {
			callback.onPageStarted();
			ShowWindowAdvertUtils.remove(false);
		}

		try {
		  // Trackers fire before any routing, so a tap reports a click even when a later step
		  // fails.
		  sendTrack(ad.click);
			
		  Uri uri = Uri.parse(url);
			// A url with no scheme makes getScheme null, and the exception lands in the catch,
			// leading to default loading.
			String scheme = uri.getScheme().toLowerCase();

			// A deep link takes priority over the tapped url; when no app can handle it, handling
			// continues with the url.
			if (!TextUtils.isEmpty(ad.deep_link)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.deep_link));
				if (AppUtils.deviceCanHandleIntent(context, intent)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					return true;
				}
			}

			if (scheme.equals("http") || scheme.equals("https")) {
				// An .apk path or adtype 1 counts as a download. The bundle carries the url under
				// the lpg key and the package under the pkg key.
				if (uri.getPath().toLowerCase().endsWith(".apk")
						|| ad.adtype == 1) {
					// download
					insertDownloadRecord(context, ad, url);
					Utils.showToast(context, "正在下载中...请稍候!");
					
					Bundle bundle = new Bundle();
					bundle.putString(ParserTags.lpg, url);
					bundle.putString(ParserTags.pkg, ad.pkg);

					DownloadService.actionDownloadService(context, DownloadService.ACTION_DOWNLOAD_START, bundle);
					return true;
				} else {
					if (!TextUtils.isEmpty(ad.lpg)) {
						Intent intent = new Intent(context, AdActivity.class);
						intent.putExtra("url", ad.lpg);
						// A download record is stored, and the pkg extra passed to AdActivity,
						// only when the ad names a package.
						if (!TextUtils.isEmpty(ad.pkg)) {
							insertDownloadRecord(context, ad, url);
							intent.putExtra(ParserTags.pkg, ad.pkg);
						}
						context.startActivity(intent);
						return true;
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (AppUtils.deviceCanHandleIntent(context, intent)) {
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						} else {
							// handle as url
							Intent ii = new Intent(context, AdActivity.class);
							ii.putExtra("url", url);
							context.startActivity(ii);
						}
						// Every http(s) route returns true, so the WebView never loads the tapped
						// page itself.
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (url.equals("about:blank"))
			return;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (callback != null) {
			callback.onWebViewLoadFinish(view);
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}
	
	/**
	 * Flattens the ad's tracker lists with Utils.list2String and stores them with the url, notify
	 * flag, owning package and today's day in a Record. Any failure is swallowed, so a tap still
	 * proceeds without a record.
	 */
	public void insertDownloadRecord(Context context, Ad ad, String url) {
	  try {
      final Record record = new Record();
      
      record.setUrl(url);
      if (!TextUtils.isEmpty(ad.pkg)) {
        record.setPkgName(ad.pkg);
      }
      String s = Utils.list2String(ad.down_succ);
      record.setDownsucc(s);

      s = Utils.list2String(ad.install_succ);
      record.setInstallsucc(s);

      s = Utils.list2String(ad.active);
      record.setAppactive(s);

      record.setNotify(ad.notify);
      record.setAppname(ad.app_name);
      record.setOwner(context.getPackageName());
      record.setDayofyear(Device.getToday());

      s = Utils.list2String(ad.install_start);
      record.setInstallstart(s);

      s = Utils.list2String(ad.down_start);
      record.setDownstart(s);

      DatabaseUtils.insertRecord(context, record);
	  } catch(Exception e) {
    }
	}
	
	/**
	 * Each url is queued at the head of the HttpUtil queue with a TrackParser. A null list throws
	 * in the loop and is caught.
	 */
	public void sendTrack(ArrayList<String> lists) {
	  try {
	    for (String u : lists) {
        HttpUtil.AddTaskToQueueHead(u, null, 261, new TrackParser(), null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
	}
}
