package com.tormevex.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host app's part in the tests: a shown Activity, and waiting while the SDK's requests run.
 */
public final class Host {

	public static Activity activity() {
		// Granted on the application before the Activity is built, so the SDK already holds it
		// during the Activity's setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// a phone on Wi-Fi names its network type
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so the name is written straight into the field.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		// setup() takes the Activity through create, start and resume; window focus is then given
		// as well.
		return Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
	}

	/** Runs the main looper until condition holds, for 15 s at most. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the tasks posted to the main thread, so callbacks the SDK posts there from its
			// worker threads happen before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so one met in the last round still
			// passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Gives the SDK's worker threads time to answer; the condition is checked about
				// every 20 ms.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Records what each listener of the SDK is told, as "method" or "method:argument". */
	public static class Calls extends ArrayList<String> implements VideoAdListener, AdBannerListener,
			InterstitialAdListener, FullScreenAdListener {
		public void onVideoAdReady() { add("onVideoAdReady"); }
		public void onVideoAdFailed(String msg) { add("onVideoAdFailed:" + msg); }
		public void onVideoAdPlayFailed(String msg) { add("onVideoAdPlayFailed:" + msg); }
		/**
		 * The numbers are dropped, so a playing video adds many equal entries and tests only look
		 * for the name.
		 */
		public void onVideoAdPlayProgress(int current, int total) { add("onVideoAdPlayProgress"); }
		public void onVideoAdPlayComplete() { add("onVideoAdPlayComplete"); }
		public void onVideoAdClose() { add("onVideoAdClose"); }
		public void onAdShow(AdBanner banner) { add("onAdShow"); }
		public void onAdClose() { add("onAdClose"); }
		public void onAdError(String msg) { add("onAdError:" + msg); }
		public void onAdClick() { add("onAdClick"); }
		public void onInterstitialAdReady() { add("onInterstitialAdReady"); }
		public void onInterstitialAdShow() { add("onInterstitialAdShow"); }
		public void onInterstitialAdClose() { add("onInterstitialAdClose"); }
		public void onInterstitialAdClick() { add("onInterstitialAdClick"); }
		public void onInterstitialAdFailed(String msg) { add("onInterstitialAdFailed:" + msg); }
		public void onFullScreenAdShow() { add("onFullScreenAdShow"); }
		public void onFullScreenAdDismiss() { add("onFullScreenAdDismiss"); }
		public void onFullScreenAdFailed(String msg) { add("onFullScreenAdFailed:" + msg); }
	}
}
