/*
 * Reacts to package-installed broadcasts by taking the new package's name from the intent's data
 * URI and passing it to DownloadService as an ACTION_PKG_ADD request. onReceive only delegates to
 * the public static handler, so other code can pass it the same intent directly.
 */
package com.tormevex.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class PackageAddedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		handlePackageAdded(context, intent);
	}
	
	public static void handlePackageAdded(Context context, Intent intent) {
		
		// Intents with any other action are ignored.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

			Uri uri = intent.getData();
			String pkgName = null;
			if (uri != null) {
				// For a package: URI the scheme-specific part is the bare package name.
				pkgName = uri.getSchemeSpecificPart();
			}

			

			if (pkgName == null) {
				return;
			}

			// Drops everything up to and including the first colon, e.g. "package:com.example.app"
			// becomes "com.example.app"; a name without a colon passes through unchanged.
			if (pkgName != null && pkgName.contains(":")) {
				pkgName = pkgName.subSequence(pkgName.indexOf(":") + 1,
						pkgName.length()).toString();
			}

			Bundle data = new Bundle();
			// DownloadService receives the name under the key "pkg".
			data.putString("pkg", pkgName);
			DownloadService.actionDownloadService(context,
					DownloadService.ACTION_PKG_ADD, data);
		}
	}

}
