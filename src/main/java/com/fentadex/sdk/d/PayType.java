package com.fentadex.sdk.d;

public enum PayType {
	/**
	 * These codes are sent to the server and matched against PayConfig.channels, so they must not
	 * be renumbered.
	 */
	ALIPAY(1), WX(2);

	private final int code;

	PayType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
