package com.fentadex.sdk.c;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtil {
	public static void setTransparentStatusBar(Activity activity) {
		Window window = activity.getWindow();
		// The translucent flag has to be cleared and the bar-background flag set, or the status
		// bar color is ignored.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}
}
