package com.tormevex.video;

import java.util.ArrayList;

/**
 * Told of a click in a web view, with the list of urls.
 */
interface WebViewOnClickCallBack {
	void onWebViewClick(ArrayList<String> urls);
}
