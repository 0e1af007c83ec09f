package com.fentadex.sdk.c;

import com.fentadex.sdk.d.PayType;

/**
 * Set by the host app: the channels allowed (PayType codes joined by ",", empty for no
 * restriction), the contract info shown under the order, and whether the discount shows.
 */
public class PayConfig {
	/**
	 * For example "1,2" allows ALIPAY and WX. Blank also means no restriction.
	 */
	public static String channels = "";
	public static String contractInfo;
	public static boolean discountEnabled = false;

	public static boolean isDiscountEnabled() {
		return discountEnabled;
	}

	public static boolean isPayTypeEnabled(PayType payType) {
		if (StringUtil.isEmpty(channels)) {
			return true;
		}
		for (String code : channels.split(",")) {
			// Entries are trimmed, so "1, 2" works; an empty entry matches nothing.
			if (code.trim().equals(String.valueOf(payType.getCode()))) {
				return true;
			}
		}
		return false;
	}

	/** The payment site, whose pages the activity's WebView shows. */
	public static String getBaseUrl() {
		return "https://checkout.example";
	}
}
