package com.tormevex.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

/**
 * The ad's landing page, started with extra "url" (and ParserTags.pkg when the ad has a
 * package). An .apk link or a download in it starts the download as VideoAdActivity does.
 */
public class AdActivity extends Activity implements DownloadListener {
	private String pkg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the ad has no package.
		pkg = getIntent().getStringExtra(ParserTags.pkg);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String path = Uri.parse(url).getPath();
				if (path != null && path.toLowerCase().endsWith(".apk")) {
					downloadApk(url);
					// Returning true stops the WebView from loading the link itself.
					return true;
				}
				return false;
			}
		});
		webView.setDownloadListener(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
			long contentLength) {
		downloadApk(url);
	}

	private void downloadApk(String url) {
		// keeps the trackers the ad's record already holds
		Record record = DatabaseUtils.getRecord(this, url, pkg);
		if (record == null) {
			record = new Record();
			record.setPkgName(pkg);
		}
		record.setUrl(url);
		// The record is stamped with this app's package and today's day.
		record.setOwner(getPackageName());
		record.setDayofyear(Device.getToday());
		DatabaseUtils.insertRecord(this, record);
		Utils.showToast(this, "\u6b63\u5728\u4e0b\u8f7d\u4e2d...\u8bf7\u7a0d\u5019!");
		Bundle bundle = new Bundle();
		bundle.putString(ParserTags.lpg, url);
		bundle.putString(ParserTags.pkg, pkg);
		DownloadService.actionDownloadService(this, DownloadService.ACTION_DOWNLOAD_START, bundle);
		// The page closes once the download has started.
		finish();
	}
}
