package com.tormevex.video;

import android.os.Message;

class ActionMessage {
	static Message obtain(int what, Object obj) {
		// Taken from the Message pool. Its target is unset, so it has to be sent through a
		// Handler.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}
}
