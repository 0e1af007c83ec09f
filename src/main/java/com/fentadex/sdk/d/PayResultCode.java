package com.fentadex.sdk.d;

public class PayResultCode {
	/**
	 * Only this code maps to RESULT_OK in PayResultHandler.
	 */
	public static final int SUCCESS_CODE = 1;
	public static final int FAIL_CODE = -1;
}
