package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGRewardVideoADListener {
	/**
	 * Reward outcome, named by platform.
	 */
	void onADAwardSuccess(String platform);

	void onADAwardFailed(String platform, String error);
}
