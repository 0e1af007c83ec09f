package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGPreloadListener {
	/**
	 * Receives the name of the platform whose video ad loaded.
	 */
	void onVideoADLoaded(String platform);
}
