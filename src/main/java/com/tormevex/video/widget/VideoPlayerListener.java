package com.tormevex.video.widget;

public interface VideoPlayerListener {
	void onVideoClick(Player player);

	void onVideoComplete(Player player);

	void onVideoError(Player player);

	void onVideoPause(Player player);

	void onVideoPlay(Player player);

	/**
	 * Both times in milliseconds, from the playing VideoView.
	 */
	void onVideoProgress(Player player, int currentTime, int totalTime);

	void onVideoResume(Player player);

	void onVideoVolumeChanged(Player player, int volume);
}
