package com.ixderia.sgsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.ixderia.sgsdk.adsdk.TGSDKADZplayads;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs under Robolectric so the adapter gets a real Activity and android.util.Log writes to
 * ShadowLog.
 */
@RunWith(RobolectricTestRunner.class)
public class ZplayadsAdapterTest {
	private static final TGSDKADConfig AWARD = new TGSDKADConfig(TGAdType.TGAdType3rdAward, "award");

	/** TGSDK's part: the listeners the host hands in. */
	static class Calls extends ArrayList<String> implements ITGADListener, ITGADMonitorListener,
			ITGPreloadListener, ITGRewardVideoADListener {
		public void onShowSuccess(String p) { add("onShowSuccess"); }
		public void onShowFailed(String p, String e) { add("onShowFailed:" + e); }
		public void onADClick(String p) { add("onADClick"); }
		public void onADClose(String p) { add("onADClose"); }
		public void onADComplete(String p) { add("onADComplete"); }
		public void onADAward(boolean award, String p) { add("onADAward:" + award); }
		public void onADFetchFailed(String p, String e) { add("onADFetchFailed:" + e); }
		public void onVideoADLoaded(String p) { add("onVideoADLoaded:" + p); }
		public void onADAwardSuccess(String p) { add("onADAwardSuccess"); }
		public void onADAwardFailed(String p, String e) { add("onADAwardFailed:" + e); }
	}

	/**
	 * One recorder serves as every listener, so its list keeps the order of callbacks across all
	 * of them.
	 */
	private final Calls calls = new Calls();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Wires the recorder as the ad, monitor and reward-video listener. The preload listener is
	 * passed to each preload call instead.
	 */
	private TGSDKADZplayads adapter() {
		TGSDKADZplayads adapter = new TGSDKADZplayads();
		adapter.setADListener(calls);
		adapter.setADMonitorListener(calls);
		adapter.setRewardVideoADListener(calls);
		return adapter;
	}

	/**
	 * Each given key maps to key + "-value". Leaving a key out stands for a promo without that
	 * parameter.
	 */
	private static TGSDKAD ad(String... keys) {
		Map<String, String> promo = new java.util.HashMap<String, String>();
		for (String key : keys) {
			promo.put(key, key + "-value");
		}
		return new TGSDKAD("zplayads", promo);
	}

	@Test
	public void preloadThenShowReachesTheHost() {
		TGSDKAD ad = ad("ZplayAdsAppId", "ZplayAdsAdUnitId");
		TGSDKADZplayads adapter = adapter();
		assertTrue(adapter.checkParams(ad));
		assertEquals("zplayads", adapter.name());
		assertEquals("36", adapter.platformId());

		adapter.preload(activity, ad, AWARD, calls);
		// The loaded callback carries the adapter's name, "zplayads".
		assertEquals(List.of("onVideoADLoaded:zplayads"), calls);
		assertTrue(adapter.couldShow(AWARD));
		adapter.show(activity, ad, AWARD);
		assertEquals(List.of("onVideoADLoaded:zplayads", "onShowSuccess", "onADComplete", "onADAward:true",
				"onADAwardSuccess", "onADClose"), calls);
		// A shown ad is spent, so couldShow stays false until the next preload.
		assertFalse(adapter.couldShow(AWARD));
		// An install-button click on the landing page is reported as onADClick.
		adapter.onLandingPageInstallBtnClicked();
		assertEquals("onADClick", calls.get(calls.size() - 1));
	}

	@Test
	public void checkParamsNeedsBothPromoKeys() {
		// Either key on its own is not enough.
		assertFalse(adapter().checkParams(ad("ZplayAdsAppId")));
		assertFalse(adapter().checkParams(ad("ZplayAdsAdUnitId")));
	}

	@Test
	public void loadFailuresAndErrors() {
		TGSDKAD ad = ad("ZplayAdsAppId", "ZplayAdsAdUnitId");
		TGSDKADZplayads adapter = adapter();
		adapter.preload(activity, ad, AWARD, calls);
		// Clears the preload callbacks so that only the failure handling is compared.
		calls.clear();
		// "ads filled" with an ad ready counts as loaded; any other failure goes to the monitor
		adapter.onLoadFailed(1, "ads filled");
		adapter.onLoadFailed(2, "network");
		assertEquals(List.of("onVideoADLoaded:zplayads", "onADFetchFailed:network"), calls);

		calls.clear();
		adapter.onAdsError(3, "broken");
		// An ads error reports, in this order: the show failure, the award failure, then the award
		// as false.
		assertEquals(List.of("onShowFailed:broken", "onADAwardFailed:broken", "onADAward:false"), calls);
	}

	@Test
	public void otherAdTypesCannotShow() {
		// Clears earlier logs so that get(0) is the warning from this call.
		ShadowLog.clear();
		assertFalse(adapter().couldShow(new TGSDKADConfig(TGAdType.TGAdType3rdCP, "interstitial")));
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("TGSDK").get(0).type);
	}
}
