package com.fentadex.sdk;

import android.content.Context;

/**
 * A process-wide singleton whose one PayResultHandler is shared by every caller.
 */
public class PayManager {
	private static PayManager instance;
	private final PayResultHandler resultHandler = new PayResultHandler();

	public static synchronized PayManager getInstance(Context context) {
		if (instance == null) {
			instance = new PayManager();
		}
		return instance;
	}

	public PayResultHandler getResultHandler() {
		return resultHandler;
	}
}
