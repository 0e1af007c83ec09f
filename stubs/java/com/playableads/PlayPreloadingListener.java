/*
 * Stand-in for the ZplayAds playable-ad SDK (an ad service, not rebuilt): its load listener.
 */
package com.playableads;

public interface PlayPreloadingListener {
	void onLoadFinished();

	void onLoadFailed(int errorCode, String errorMsg);
}
