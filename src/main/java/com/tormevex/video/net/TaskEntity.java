package com.tormevex.video.net;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * One request: what HttpUtil queues and what the result listener is handed back.
 */
public class TaskEntity {
	public String baseUrl;
	public int taskId;
	/** The body of a POST (requestType 1). */
	public StringEntity params;
	/** 1: POST of params; 2: GET. */
	public int requestType;
	public ParseInfo parseInfo;
	public OnResultListener resultCallBack;
	public Object entityObject;
	public HashMap<String, String> headMap;
	/** The parser's result. */
	public Object outObject;
	/**
	 * Set on failure: the HTTP status, or -1 with the exception's message.
	 */
	public ErrorMsg errorMsg;

	public static class ErrorMsg {
		public int errorCode;
		public String errorMessage;

		public ErrorMsg(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
	}

	public interface OnResultListener {
		/**
		 * Both get the TaskEntity itself, on the main thread.
		 */
		void onResult(Object task);

		void onError(Object task);
	}
}
