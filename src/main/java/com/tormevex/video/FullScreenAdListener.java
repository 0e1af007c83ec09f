package com.tormevex.video;

public interface FullScreenAdListener {
	void onFullScreenAdShow();

	void onFullScreenAdDismiss();

	void onFullScreenAdFailed(String msg);
}
