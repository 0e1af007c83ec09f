package com.tormevex.video;

public interface AdBannerListener {
	void onAdShow(AdBanner adBanner);

	void onAdClose();

	void onAdError(String msg);

	void onAdClick();
}
