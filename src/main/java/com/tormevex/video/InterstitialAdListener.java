package com.tormevex.video;

public interface InterstitialAdListener {
	void onInterstitialAdReady();

	void onInterstitialAdShow();

	void onInterstitialAdClose();

	void onInterstitialAdClick();

	void onInterstitialAdFailed(String msg);
}
