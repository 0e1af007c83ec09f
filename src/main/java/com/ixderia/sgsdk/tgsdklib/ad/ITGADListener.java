package com.ixderia.sgsdk.tgsdklib.ad;

public interface ITGADListener {
	/**
	 * Each callback names the platform it concerns.
	 */
	void onShowSuccess(String platform);

	void onShowFailed(String platform, String error);

	void onADClick(String platform);

	void onADClose(String platform);

	void onADComplete(String platform);
}
