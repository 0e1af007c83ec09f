/*
 * Wraps android.util.Log so that every log call does nothing unless the static DebugMode flag is
 * true, and adds a helper that appends text to a file. The overloads that take an Exception print
 * its toString before the message in brackets; the e and w forms also log each stack frame on its
 * own line.
 */
package com.tormevex.video.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class SDKLog {
	/**
	 * Off by default, and any caller may switch it.
	 */
	public static boolean DebugMode = false;

	/**
	 * Opens the file in append mode with the platform default charset and adds no newline;
	 * failures are printed, not thrown, and closing the writer in finally flushes it.
	 */
	public static void appendStringToFile(String file, String info) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file, true)));
			bw.write(info);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void d(String tag, String msg) {
		if (DebugMode)
			Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Exception e) {
		if (DebugMode)
			Log.d(tag, e.toString() + ":  [" + msg + "]");
	}

	public static void e(String tag, String msg) {
		if (DebugMode)
			Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Exception e) {
		if (DebugMode) {
			Log.e(tag, e.toString() + ":  [" + msg + "]");
			StackTraceElement[] stackElements = e.getStackTrace();
			for (StackTraceElement element : stackElements) {
				Log.e(tag, "        at\t " + element.toString());
			}
		}
	}

	public static void i(String tag, String msg) {
		if (DebugMode)
			Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Exception e) {
		if (DebugMode)
			Log.i(tag, e.toString() + ":  [" + msg + "]");
	}

	public static void v(String tag, String msg) {
		if (DebugMode)
			Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Exception e) {
		if (DebugMode)
			Log.v(tag, e.toString() + ":  [" + msg + "]");
	}

	public static void w(String tag, String msg) {
		if (DebugMode)
			Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Exception e) {
		if (DebugMode) {
			Log.w(tag, e.toString() + ":  [" + msg + "]");

			StackTraceElement[] stackElements = e.getStackTrace();

			for (StackTraceElement element : stackElements) {
				Log.w(tag, "        at\t " + element.toString());
			}
		}
	}
}
