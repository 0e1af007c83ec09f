package com.tormevex.video.downloader;

/**
 * Told on the main thread how a download goes.
 */
public interface DownloadCallback {
	/**
	 * totalBytes is -1 when the server sends no content length.
	 */
	void onStart(int downloadId, long totalBytes);

	void onProgress(int downloadId, long bytesWritten, long totalBytes);

	void onRetry(int downloadId);

	void onSuccess(int downloadId, String filePath);

	void onFailure(int downloadId, int statusCode, String errMsg);
}
