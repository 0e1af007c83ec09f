/*
 * Stand-in for the ZplayAds playable-ad SDK (an ad service, not rebuilt): its play listener.
 */
package com.playableads;

public interface PlayLoadingListener {
	void onVideoStart();

	void onVideoFinished();

	void onLandingPageInstallBtnClicked();

	void playableAdsIncentive();

	void onAdsError(int errorCode, String errorMsg);

	void onAdClosed();
}
