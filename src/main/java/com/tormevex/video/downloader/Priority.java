package com.tormevex.video.downloader;

/**
 * HIGH is the only value and the request builder's default.
 */
public enum Priority {
	HIGH
}
