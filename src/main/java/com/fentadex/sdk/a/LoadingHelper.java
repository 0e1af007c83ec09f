package com.fentadex.sdk.a;

import android.app.Activity;
import android.app.ProgressDialog;

public class LoadingHelper {
	private ProgressDialog dialog;

	/**
	 * Only one dialog at a time: any earlier one is dismissed first. Nothing is shown for a
	 * finishing activity.
	 */
	public void show(Activity activity, String message) {
		dismiss();
		if (activity.isFinishing()) {
			return;
		}
		dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		// The user cannot back out while it shows.
		dialog.setCancelable(false);
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
