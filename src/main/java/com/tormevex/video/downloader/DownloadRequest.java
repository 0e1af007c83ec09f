package com.tormevex.video.downloader;

import java.util.concurrent.TimeUnit;

public class DownloadRequest {
	final String url;
	final DownloadCallback callback;
	/**
	 * Retries after the first try; 0 means a single try.
	 */
	final int retryTime;
	final long retryIntervalMillis;
	/**
	 * Minimum gap between progress callbacks; 0 reports on every read.
	 */
	final long progressIntervalMillis;
	final Priority priority;

	private DownloadRequest(Builder builder) {
		url = builder.url;
		callback = builder.callback;
		retryTime = builder.retryTime;
		retryIntervalMillis = builder.retryIntervalMillis;
		progressIntervalMillis = builder.progressIntervalMillis;
		priority = builder.priority;
	}

	public static class Builder {
		private String url;
		private DownloadCallback callback;
		private int retryTime;
		private long retryIntervalMillis;
		private long progressIntervalMillis;
		private Priority priority = Priority.HIGH;

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder downloadCallback(DownloadCallback callback) {
			this.callback = callback;
			return this;
		}

		public Builder retryTime(int retryTime) {
			this.retryTime = retryTime;
			return this;
		}

		public Builder retryInterval(long interval, TimeUnit unit) {
			// Stored in milliseconds, so 2 SECONDS becomes 2000.
			this.retryIntervalMillis = unit.toMillis(interval);
			return this;
		}

		public Builder progressInterval(long interval, TimeUnit unit) {
			this.progressIntervalMillis = unit.toMillis(interval);
			return this;
		}

		public Builder priority(Priority priority) {
			this.priority = priority;
			return this;
		}

		public DownloadRequest build() {
			return new DownloadRequest(this);
		}
	}
}
