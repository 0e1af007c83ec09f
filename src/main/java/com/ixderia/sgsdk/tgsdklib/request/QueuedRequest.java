package com.ixderia.sgsdk.tgsdklib.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request kept for later; CounterQueue stores the persistent ones as JSON.
 */
public class QueuedRequest {
	public String url;
	public String body;
	public boolean persistent;
	/**
	 * -1 means not stored yet.
	 */
	public long rowId = -1;

	public QueuedRequest(String url, String body, boolean persistent) {
		this.url = url;
		this.body = body;
		this.persistent = persistent;
	}

	public String toJson() throws JSONException {
		// Only url and body are kept; persistent and rowId are not.
		return new JSONObject().put("url", url).put("body", body).toString();
	}

	public static QueuedRequest fromJson(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		// url is required, and getString throws without it. A missing body becomes null, and
		// persistent comes back false.
		return new QueuedRequest(object.getString("url"), object.optString("body", null), false);
	}
}
