package com.tormevex.video;

import android.webkit.WebView;

interface AdWebViewCallback {
	void onPageStarted();

	void onWebViewClick(WebView view);

	void onWebViewLoadFinish(WebView view);
}
