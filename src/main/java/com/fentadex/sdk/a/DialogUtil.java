package com.fentadex.sdk.a;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogUtil {

	/**
	 * A dialog with a title, a message and two buttons: text1's button runs text1Listener, text2's
	 * runs text2Listener, each after the dialog is dismissed.
	 */
	public static Dialog showConfirmDialog(String title, String message, String text1, String text2,
			boolean cancelable, boolean canceledOnTouchOutside, final View.OnClickListener text2Listener,
			final View.OnClickListener text1Listener, Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView messageView = new TextView(activity);
		messageView.setText(message);
		layout.addView(messageView);
		layout.addView(button(activity, dialog, text1, text1Listener));
		layout.addView(button(activity, dialog, text2, text2Listener));
		dialog.setContentView(layout);
		dialog.show();
		return dialog;
	}

	private static Button button(Activity activity, final Dialog dialog, String text,
			final View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so the listener may show
				// another dialog. A null listener only dismisses.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		return button;
	}
}
