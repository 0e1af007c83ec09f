package com.tormevex.video.net;

public interface ParseInfo {
	/**
	 * Turns the response body text into the result, off the main thread.
	 */
	Object parseInBackgroud(Object obj);
}
