package com.tormevex.video;

/**
 * Told how a video ad loads, plays and closes.
 */
public interface VideoAdListener {
	void onVideoAdReady();

	void onVideoAdFailed(String msg);

	void onVideoAdPlayFailed(String msg);

	void onVideoAdPlayProgress(int currentTime, int totalTime);

	void onVideoAdPlayComplete();

	void onVideoAdClose();
}
