/*
 * Process-wide singleton that prepares the SDK. Each initAdManager call initializes the
 * configuration module for the given key, but registering a package-added receiver, creating the
 * download directory, collecting app and device info and, on Wi-Fi, starting the download service
 * happen only on the first call.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

public final class AdManager {
	private static AdManager instance = new AdManager();

	private boolean isInited = false;
	public static long splashLastUpdate;
	public static long interstLastUpdate;

	public static AdManager getInstance() {
		if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                	instance = new AdManager();
                }
            }
        }
		return instance;
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
	}
	

	public void initAdManager(Context context, String videoWallID) {
		ConfigureModule.initConfigModule(context, videoWallID);
		if (!isInited) {
			try {
				IntentFilter packageAdded = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
				packageAdded.addDataScheme("package");
				// Registered on the application context so the receiver is not tied to the passed
				// Activity.
				context.getApplicationContext().registerReceiver(new PackageAddedReceiver(), packageAdded);
				File f = new File(DownloadService.DL_PATH);
				if (!f.exists())
						f.mkdirs();
				App.initAppInfo(context);
				Device.initDeviceInfo(context);

				// The download service starts only on Wi-Fi.
				if (Device.getNetWorkState(context) == Device.NetworkState.NS_WIFI) {
					DownloadService.actionDownloadService(context,
							DownloadService.ACTION_CHECK_UNFINISH, null); // 启动下载服务
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Set even when setup throws, so a failed setup is not retried.
			isInited = true;
		}
	}
}
