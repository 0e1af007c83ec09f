package com.fentadex.sdk.e;

import org.json.JSONObject;

/**
 * The payment server's answer: onSuccess with its JSON; onFailure(e) for an answer that is not a
 * good one (no 2xx status, no JSON); onFailure(e, false) for a request the server refused;
 * onFailure(e, true) when the server could not be reached.
 */
public interface HttpCallback {
	void onSuccess(JSONObject response);

	void onFailure(Exception e);

	/**
	 * isSystemException is true when unreachable and false when refused.
	 */
	void onFailure(Exception e, boolean isSystemException);
}
