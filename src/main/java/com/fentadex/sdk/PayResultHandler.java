package com.fentadex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.fentadex.sdk.c.HttpUtil2;
import com.fentadex.sdk.c.StringUtil;
import com.fentadex.sdk.d.PayResultCode;
import com.fentadex.sdk.e.HttpCallback;

import org.json.JSONObject;

/**
 * Tells the app a payment's outcome: the payment activity's result (RESULT_OK when paid, with the
 * order in its extras), and a POST to the app's notifyUrl when one is given.
 */
public class PayResultHandler {

	/**
	 * Only SUCCESS_CODE gives RESULT_OK; every other code gives RESULT_CANCELED.
	 */
	public void reportResult(Activity activity, long payId, String appId, String userId, int code,
			String notifyUrl, Integer price) {
		Intent data = new Intent();
		data.putExtra("payId", payId);
		data.putExtra("appId", appId);
		data.putExtra("userId", userId);
		data.putExtra("code", code);
		data.putExtra("price", price);
		// setResult has to come before finish(), or the caller does not get this result.
		activity.setResult(code == PayResultCode.SUCCESS_CODE ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		// A null or blank notifyUrl means no POST is sent.
		if (StringUtil.isNotEmpty(notifyUrl)) {
			try {
				String body = new JSONObject().put("payId", payId).put("appId", appId).put("userId", userId)
						.put("code", code).put("price", price).toString();
				// Fire-and-forget: the activity finishes without waiting for the POST, and its
				// outcome is dropped.
				HttpUtil2.post(notifyUrl, body, IGNORE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		activity.finish();
	}

	private static final HttpCallback IGNORE = new HttpCallback() {
		public void onSuccess(JSONObject response) {
		}

		public void onFailure(Exception e) {
		}

		public void onFailure(Exception e, boolean isSystemException) {
		}
	};
}
