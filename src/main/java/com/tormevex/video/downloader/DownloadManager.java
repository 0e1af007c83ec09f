package com.tormevex.video.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormevex.video.DownloadService;
import com.tormevex.video.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files into DownloadService.DL_PATH on a fixed number of threads, retrying a failed
 * download, and tells each request's callback on the main thread.
 */
public class DownloadManager {
	private final ExecutorService executor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AtomicInteger nextId = new AtomicInteger(1);

	private DownloadManager(Builder builder) {
		// At least one thread, so a pool size of zero or less still downloads.
		executor = Executors.newFixedThreadPool(Math.max(1, builder.threadPoolSize));
	}

	/**
	 * Returns the download id, or -1 when the request has no url.
	 */
	public int add(final DownloadRequest request) {
		if (request == null || TextUtils.isEmpty(request.url)) {
			return -1;
		}
		// Ids start at 1 and never repeat within one manager, so -1 can only mean a rejected
		// request.
		final int id = nextId.getAndIncrement();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runDownload(id, request);
			}
		});
		return id;
	}

	private void runDownload(final int id, final DownloadRequest request) {
		// One try plus retryTime retries. Every failure but the last posts onRetry, then waits
		// retryIntervalMillis. With retryTime 2 that is three tries and two onRetry, then
		// onFailure. An interrupt during the wait ends the download with no further callback.
		for (int attempt = 0;; attempt++) {
			try {
				final String path = fetch(id, request);
				post(new Runnable() {
					public void run() {
						request.callback.onSuccess(id, path);
					}
				});
				return;
			} catch (final DownloadException e) {
				if (attempt >= request.retryTime) {
					post(new Runnable() {
						public void run() {
							request.callback.onFailure(id, e.statusCode, e.getMessage());
						}
					});
					return;
				}
				post(new Runnable() {
					public void run() {
						request.callback.onRetry(id);
					}
				});
				try {
					Thread.sleep(request.retryIntervalMillis);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private String fetch(final int id, final DownloadRequest request) throws DownloadException {
		File dir = new File(DownloadService.DL_PATH);
		dir.mkdirs();
		// The name is the url's MD5, so one url always maps to one file, and a retry overwrites
		// what the failed try left.
		File file = new File(dir, MD5.getMD5(request.url) + ".apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
			int status = conn.getResponseCode();
			// A status outside 2xx fails the try with that status, and an I/O error fails it with
			// -1.
			if (status < 200 || status >= 300) {
				throw new DownloadException(status, "http status " + status);
			}
			final long total = conn.getContentLengthLong();
			post(new Runnable() {
				public void run() {
					request.callback.onStart(id, total);
				}
			});
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long written = 0;
			long lastProgress = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				written += len;
				long now = System.currentTimeMillis();
				// The first read always posts, since lastProgress starts at 0. After that, posts
				// are at least progressIntervalMillis apart, or one per read at 0. The last bytes
				// may go unreported before onSuccess.
				if (now - lastProgress >= request.progressIntervalMillis) {
					lastProgress = now;
					final long bytes = written;
					post(new Runnable() {
						public void run() {
							request.callback.onProgress(id, bytes, total);
						}
					});
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			return file.getAbsolutePath();
		} catch (IOException e) {
			throw new DownloadException(-1, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * All callbacks run on the main thread in the order posted, so onStart comes before any
	 * onProgress of that try.
	 */
	private void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	private static class DownloadException extends Exception {
		final int statusCode;

		DownloadException(int statusCode, String message) {
			super(message);
			this.statusCode = statusCode;
		}
	}

	public static class Builder {
		private Context context;
		private int threadPoolSize = 1;

		public Builder context(Context context) {
			this.context = context;
			return this;
		}

		public Builder threadPoolSize(int threadPoolSize) {
			this.threadPoolSize = threadPoolSize;
			return this;
		}

		public DownloadManager build() {
			return new DownloadManager(this);
		}
	}
}
