package com.ixderia.sgsdk.tgsdklib.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad platform as TGSDK hands it to its adapter, with the platform's promo parameters.
 */
public class TGSDKAD {
	/**
	 * Static and keyed by platform name, so a new TGSDKAD for a platform replaces its parameters
	 * for every earlier instance.
	 */
	private static final Map<String, Map<String, String>> SGPROMO = new HashMap<String, Map<String, String>>();
	private final String platform;

	public TGSDKAD(String platform, Map<String, String> promo) {
		this.platform = platform;
		synchronized (SGPROMO) {
			SGPROMO.put(platform, promo);
		}
	}

	/** The platform's promo parameter key, or null. */
	public String getFromSGPROMO(String key) {
		return fromSGPROMO(platform, key);
	}

	public static String fromSGPROMO(String platform, String key) {
		synchronized (SGPROMO) {
			Map<String, String> promo = SGPROMO.get(platform);
			// An unregistered platform or a missing key gives null.
			return promo == null ? null : promo.get(key);
		}
	}
}
