package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.Intent;

/**
 * What TGSDK calls on each ad platform's adapter.
 */
public interface ITGADPlatform {
	String name();

	String platformId();

	void back(Activity activity);

	/**
	 * checkADSDK asks whether the platform's SDK is present; checkParams asks whether its promo
	 * parameters are.
	 */
	boolean checkADSDK(TGSDKAD ad);

	boolean checkParams(TGSDKAD ad);

	void init(TGSDKAD ad);

	void reloadAd(Activity activity, TGSDKAD ad);

	/**
	 * The listener hears onVideoADLoaded.
	 */
	void preload(Activity activity, TGSDKAD ad, TGSDKADConfig config, ITGPreloadListener listener);

	void show(Activity activity, TGSDKAD ad, TGSDKADConfig config);

	void closeBanner();

	TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config);

	void setADListener(ITGADListener listener);

	void setADMonitorListener(ITGADMonitorListener listener);

	void setBannerADListener(ITGBannerADListener listener);

	void setRewardVideoADListener(ITGRewardVideoADListener listener);

	void cleanCache();

	boolean couldShow(TGSDKADConfig config);

	/**
	 * The host activity's lifecycle, passed through to the adapter.
	 */
	void onPause(Activity activity);

	void onResume(Activity activity);

	void onStart(Activity activity);

	void onStop(Activity activity);

	void onDestroy(Activity activity);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
