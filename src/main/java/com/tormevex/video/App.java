package com.tormevex.video;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

/**
 * The host app's part of every ad request.
 */
public final class App {
	/**
	 * Must be set by initAppInfo before any ad request is made.
	 */
	protected static JSONObject app;
	/** ConfigureModule keeps each key's config under packageDataDir/TormeVex/. */
	protected static String packageDataDir;

	public static void initAppInfo(Context context) {
		// Set before the try block, so it stays set even if reading the package info fails.
		packageDataDir = context.getFilesDir().getAbsolutePath();
		JSONObject json = new JSONObject();
		try {
			String pkg = context.getPackageName();
			json.put("pkg", pkg);
			json.put("app_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
			PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
			json.put("app_vn", info.versionName);
			json.put("app_vc", info.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		app = json;
	}
}
