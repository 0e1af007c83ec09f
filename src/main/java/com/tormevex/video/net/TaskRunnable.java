package com.tormevex.video.net;

import android.os.Handler;
import android.os.Looper;

import com.tormevex.video.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Makes the request, parses the body on its own thread, then hands the entity to its listener
 * on the main thread.
 */
public class TaskRunnable implements Runnable {
	/**
	 * 15 seconds, for connecting and for each read.
	 */
	private static final int TIMEOUT = 15 * 1000;
	private final TaskEntity entity;

	public TaskRunnable(TaskEntity entity) {
		this.entity = entity;
	}

	@Override
	public void run() {
		boolean ok = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(entity.baseUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (entity.headMap != null) {
				for (Map.Entry<String, String> e : entity.headMap.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			// POST only with a body; any other type, or type 1 without params, goes as GET.
			if (entity.requestType == 1 && entity.params != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Set after headMap, so the entity's content type replaces a Content-Type given
				// there.
				if (entity.params.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.params.getContentType().getValue());
				}
				OutputStream out = conn.getOutputStream();
				entity.params.writeTo(out);
				out.close();
			} else {
				conn.setRequestMethod("GET");
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				entity.errorMsg = new TaskEntity.ErrorMsg(status, "http status " + status);
			} else {
				String text = new String(Utils.readStream(conn.getInputStream()), "UTF-8");
				// Without a parser the result is the body text.
				entity.outObject = entity.parseInfo == null ? text : entity.parseInfo.parseInBackgroud(text);
				ok = true;
			}
			conn.disconnect();
		} catch (Exception e) {
			entity.errorMsg = new TaskEntity.ErrorMsg(-1, String.valueOf(e.getMessage()));
		}
		final TaskEntity.OnResultListener listener = entity.resultCallBack;
		// Without a listener the result is left only on the entity.
		if (listener == null) {
			return;
		}
		final boolean success = ok;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					listener.onResult(entity);
				} else {
					listener.onError(entity);
				}
			}
		});
	}
}
