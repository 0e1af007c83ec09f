package com.ixderia.sgsdk.adsdk;

import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

public class TGSDKADSDKFactory {

	/** Whether the platform's ad SDK, and so its activity, is there. */
	public static boolean checkADSDKActivity(String platform, String activityClass) {
		try {
			// Loading the class also runs its static initializers.
			Class.forName(activityClass);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** Whether the platform has the promo parameter key. */
	public static boolean checkADSDKParams(String platform, String key) {
		// A null or empty value counts as missing.
		return !TextUtils.isEmpty(TGSDKAD.fromSGPROMO(platform, key));
	}
}
