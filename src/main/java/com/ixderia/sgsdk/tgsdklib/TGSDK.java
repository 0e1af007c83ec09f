package com.ixderia.sgsdk.tgsdklib;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's config, filled by the host.
 */
public class TGSDK {
	/**
	 * Process-wide and shared by every platform, so keys have to be unique across them.
	 */
	private static final Map<String, String> config = new HashMap<String, String>();

	public static synchronized void setSDKConfig(String key, String value) {
		config.put(key, value);
	}

	/** The config value for key, or null. */
	public static synchronized String getSDKConfig(String key) {
		return config.get(key);
	}
}
