package com.fentadex.sdk.c;

import com.fentadex.sdk.e.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a JSON body to the payment server off the main thread; the answer is JSON whose "code"
 * is 0 when the server accepted the request.
 */
public class HttpUtil2 {
	/**
	 * Applies to connecting and to reading separately, so one request can wait about 30 s.
	 */
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Returns at once. The callback runs on the new thread, not the main thread.
	 */
	public static void post(final String url, final String body, final HttpCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject response;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int status = conn.getResponseCode();
					// A non-2xx status goes to onFailure(e), not to the two-argument form.
					if (status < 200 || status >= 300) {
						callback.onFailure(new IOException("http status " + status));
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						text.write(buffer, 0, len);
					}
					in.close();
					response = new JSONObject(text.toString("UTF-8"));
				} catch (JSONException e) {
					callback.onFailure(e);
					return;
				} catch (IOException e) {
					callback.onFailure(e, true);
					return;
				}
				// A missing or non-numeric "code" reads as -1, which counts as refused, with "msg"
				// as the error.
				if (response.optInt("code", -1) != 0) {
					callback.onFailure(new Exception(response.optString("msg")), false);
				} else {
					callback.onSuccess(response);
				}
			}
		}).start();
	}
}
