/*
 * Answers questions about the device and about files: whether any activity resolves an intent,
 * whether a package is installed, and the MD5 of a file's bytes as hex. Each method stands alone
 * and turns failures into false or null instead of throwing.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class AppUtils {

	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		// Stays false if the package manager lookup throws a NullPointerException, so callers get
		// "cannot handle" rather than a crash.
		boolean canHandle = false;
		try {
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
			canHandle = (!activities.isEmpty());
		} catch (NullPointerException e) {
			// Looks like the PackageManager is unavailable. Carry on and hope for the best...
		}
		return canHandle;
	}
	public static String getFileMD5(File file) {  
		String value = null;
		// Paths that are missing or are directories skip hashing and return null.
		if (file.isFile()) {
			byte[] buffer = new byte[1024];
			int len;
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");  
				FileInputStream in = new FileInputStream(file);
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}  
				in.close();  
				// Signum 1 makes the digest read as a positive number, so the hex string carries
				// no minus sign.
				BigInteger bi = new BigInteger(1, digest.digest());  
				value = bi.toString(16); 
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		}  
		return value;  
	}
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not installed
		}
		return false;
	}
}
