package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGADMonitorListener {
	/**
	 * award reports whether the reward was earned.
	 */
	void onADAward(boolean award, String platform);

	void onADFetchFailed(String platform, String error);
}
