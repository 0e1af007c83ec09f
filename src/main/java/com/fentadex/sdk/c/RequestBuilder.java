package com.fentadex.sdk.c;

import com.fentadex.sdk.b.PayModel;
import com.fentadex.sdk.d.PayType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bodies of the payment server's requests.
 */
public class RequestBuilder {
	/**
	 * payType goes as its number code, the same one PayConfig.channels uses.
	 */
	public static String buildPreOrder(PayModel payModel, PayType payType) throws JSONException {
		return new JSONObject()
				.put("subject", payModel.getSubject())
				.put("body", payModel.getBody())
				.put("price", payModel.getPrice())
				.put("appId", payModel.getAppId())
				.put("userId", payModel.getUserId())
				.put("notifyUrl", payModel.getNotifyUrl())
				.put("payType", payType.getCode())
				.toString();
	}

	/**
	 * Needs payId to have been set on the model first.
	 */
	public static String buildQuery(PayModel payModel) throws JSONException {
		return new JSONObject().put("payId", payModel.getPayId()).toString();
	}
}
