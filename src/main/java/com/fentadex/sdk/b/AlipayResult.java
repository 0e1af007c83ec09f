package com.fentadex.sdk.b;

import java.util.Map;

/**
 * The Alipay SDK's answer; resultStatus "9000" is paid.
 */
public class AlipayResult {
	private final String resultStatus;

	public AlipayResult(Map<String, String> raw) {
		// A null map, or one without the key, gives a null status.
		resultStatus = raw == null ? null : raw.get("resultStatus");
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
