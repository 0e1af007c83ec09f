/*
 * Stand-in for the Alipay SDK's pay call (a billing service, not rebuilt). It answers unpaid
 * (resultStatus 6001, cancelled) unless a test's own call to answerForTest set another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static volatile String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests only: the resultStatus the next pay calls answer. */
	public static void answerForTest(String status) {
		resultStatus = status;
	}

	/**
	 * Ignores orderInfo; Alipay's payV2 runs the checkout for it.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", resultStatus);
		result.put("result", "");
		result.put("memo", "9000".equals(resultStatus) ? "" : "cancelled");
		return result;
	}
}
