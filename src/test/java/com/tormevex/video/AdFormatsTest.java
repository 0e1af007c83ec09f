package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tormevex.video.utils.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest extends StubServerTest {
	/**
	 * Path of the ad request on every ad host. adRequests counts hits on host + "/" + this path.
	 */
	private static final String AD_REQUEST = "Api/AdTrack/index";
	private final Host.Calls calls = new Host.Calls();
	private Activity host;

	@Before
	public void setUp() {
		host = Host.activity();
		// Resets the static last-update times so that an earlier load does not throttle this test.
		AdManager.interstLastUpdate = 0;
		AdManager.splashLastUpdate = 0;
	}

	/** The renderer's part: the page has finished loading. */
	private static void pageFinished(WebView view) {
		// Finishing the page is what makes an ad count as shown or ready. onAdShow and
		// onInterstitialAdReady follow it.
		shadowOf(view).getWebViewClient().onPageFinished(view, "");
	}

	/**
	 * Depth-first search for the first ImageButton, the close button in these layouts. Returns
	 * null if there is none.
	 */
	private static ImageButton findButton(View view) {
		if (view instanceof ImageButton) {
			return (ImageButton) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageButton found = findButton(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private int adRequests(String host) {
		return server.hits(host + "/" + AD_REQUEST).size();
	}

	private void configFor(String key) {
		AdManager.getInstance().initAdManager(host, key);
		// initAdManager fetches the config in the background. The test waits until the key's
		// "status" is present.
		Host.await("config of " + key, () -> ConfigureModule.getConfigureData(key, "status") != null);
	}

	/**
	 * The sleeps give background threads time to post their results. idleFor moves the main looper
	 * clock forward and runs what falls due. The last idle runs anything posted in the meantime.
	 */
	private static void idle(long seconds) throws InterruptedException {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dailyConfigIsFetchedOncePerDay() throws Exception {
		configFor("daily");
		AdManager.getInstance().initAdManager(host, "daily");
		idle(0);
		assertEquals(1, server.hits("mob.adhost.example/conf?magic_key=daily").size());
		assertEquals(true, ConfigureModule.getConfigureData("daily", "status"));
		assertEquals(5, ConfigureModule.getConfigureData("daily", "frequency"));
		assertEquals(30, ConfigureModule.getConfigureData("daily", "interval"));
		assertEquals(false, ConfigureModule.getConfigureData("daily", "video_skip"));
	}

	@Test
	public void bannerShowsTracksClosesAndRefreshes() throws Exception {
		AdBanner banner = new AdBanner(host, AdSize.Size_320X50, "demo");
		banner.setAdBannerListener(calls);
		host.setContentView(banner);
		Host.await("banner ad", () -> banner.frontWebView != null);
		// Body of the first ad request. Size_320X50 gives adwidth 320, and a banner sends ad_type
		// 2.
		JSONObject request = new JSONObject(server.hits("mob.adserver.example/" + AD_REQUEST).get(0).body);
		assertEquals(2, request.getJSONObject("ad").getInt("ad_type"));
		assertEquals(320, request.getInt("adwidth"));
		assertTrue(request.has("app") && request.has("device"));

		pageFinished(banner.frontWebView);
		assertEquals("onAdShow", calls.get(0));
		Host.await("imp", () -> server.hits("ads.example/track/banner/imp").size() == 1);
		assertFalse(banner.frontWebView.getSettings().getAllowFileAccess());

		// Thirty seconds on, the refresh sends the second request.
		idle(30);
		Host.await("request 2", () -> adRequests("mob.adserver.example") == 2);

		AdWebView closed = banner.frontWebView;
		// Closing removes the ad and pauses the refresh. After 119 s there are still 2 requests,
		// and at 120 s the third goes out.
		findButton(banner.viewSwitcher).performClick();
		assertEquals(0, banner.viewSwitcher.getChildCount());
		assertEquals("onAdClose", calls.get(calls.size() - 1));
		idle(119);
		assertEquals(2, adRequests("mob.adserver.example"));
		idle(1);
		Host.await("request 3", () -> adRequests("mob.adserver.example") == 3);
		// Waits for a new WebView rather than the one that was closed.
		Host.await("the ad after the close", () -> banner.frontWebView != closed);
		pageFinished(banner.frontWebView);
		assertTrue(banner.frontWebView.isAttachedToWindow());
		assertEquals("onAdShow", calls.get(calls.size() - 1));
		banner.destory();
	}

	@Test
	public void bannerGatesAndStops() throws Exception {
		// Under the "off" key the banner sends no request.
		configFor("off");
		host.setContentView(new AdBanner(host, "off"));
		idle(0);
		assertEquals(0, adRequests("mob.adserver.example"));

		configFor("capped");
		// One banner already counted today reaches the "capped" key's limit, so nothing is
		// requested.
		PreferencesHelper.getInstance(host).saveBannerTimes(1);
		PreferencesHelper.getInstance(host).saveBLastTime();
		host.setContentView(new AdBanner(host, "capped"));
		idle(0);
		assertEquals(0, adRequests("mob.adserver.example"));

		AdBanner paused = new AdBanner(host, "demo");
		AdBanner destroyed = new AdBanner(host, "demo");
		AdBanner zero = new AdBanner(host, "demo");
		FrameLayout root = new FrameLayout(host);
		root.addView(paused);
		root.addView(destroyed);
		root.addView(zero);
		host.setContentView(root);
		// Each of the three banners requests once.
		Host.await("first requests", () -> adRequests("mob.adserver.example") == 3);
		paused.pause();
		destroyed.destory();
		// Pausing, destroying and a refresh interval of 0 each stop the refresh. After 600 s the
		// count is still 3.
		zero.setRefreshInterval(0);
		idle(600);
		assertEquals(3, adRequests("mob.adserver.example"));
	}

	@Test
	public void aDetachedBannerLeavesTheOthersRequesting() throws Exception {
		AdBanner kept = new AdBanner(host, "demo");
		AdBanner removed = new AdBanner(host, "demo");
		FrameLayout root = new FrameLayout(host);
		root.addView(kept);
		root.addView(removed);
		host.setContentView(root);
		Host.await("first requests", () -> adRequests("mob.adserver.example") == 2);
		// Detaching one banner must not stop the timer of the other. The third request comes from
		// the banner that was kept.
		root.removeView(removed);
		idle(30);
		Host.await("request 3", () -> adRequests("mob.adserver.example") == 3);
	}

	@Test
	public void dailyCapsCountOnlyTheirOwnDay() throws Exception {
		configFor("newday");
		PreferencesHelper preferences = PreferencesHelper.getInstance(host);
		preferences.saveBannerTimes(99);
		preferences.saveInterTimes(99);
		// yesterday's counts, in the preferences the helper keeps
		ReflectionHelpers.<Context>getStaticField(PreferencesHelper.class, "context").getSharedPreferences("TormeVexAd", Context.MODE_PRIVATE)
				.edit().putInt(PreferencesHelper.B_LASTTIME, Device.getToday() - 1)
				.putInt(PreferencesHelper.I_LASTTIME, Device.getToday() - 1).commit();
		// Counts of 99 stamped yesterday restart on a new day. After one request each, both counts
		// read 1.
		host.setContentView(new AdBanner(host, "newday"));
		new InterstitialAd(host, "newday").loadInterstitialAd();
		Host.await("requests on a new day", () -> adRequests("mob.adserver.example") == 1 && adRequests("ads.example") == 1);
		assertEquals(1, preferences.getBannerTimes());
		assertEquals(1, preferences.getInterTimes());
	}

	@Test
	public void anAdWithoutAdextKeepsItsPageTrackersAndHtml() {
		// An answer with no adext keeps the landing page, trackers and html of its "ad" object.
		Ad ad = (Ad) new AdParser().parseInBackgroud(
				"{\"code\":0,\"ad\":{\"lpg\":\"https://ads.example/landing\",\"imp\":[\"https://ads.example/track/imp\"],\"html\":\"<p>ad</p>\"}}");
		assertEquals(0, ad.code);
		assertEquals("https://ads.example/landing", ad.lpg);
		assertEquals(List.of("https://ads.example/track/imp"), ad.imp);
		assertEquals("<p>ad</p>", ad.html);
	}

	@Test
	public void interstitialLoadsShowsAndCloses() throws Exception {
		InterstitialAd ad = new InterstitialAd(host.getApplicationContext(), "demo");
		ad.setInterstitialAdListener(calls);
		ad.loadInterstitialAd();
		Host.await("interstitial ad", () -> ad.frontWebView != null);
		// An interstitial sends ad_type 3.
		assertEquals(3, new JSONObject(server.hits("ads.example/" + AD_REQUEST).get(0).body).optJSONObject("ad").optInt("ad_type"));
		pageFinished(ad.frontWebView);
		assertEquals("onInterstitialAdReady", calls.get(0));
		assertTrue(ad.isInterstitialAdReady());

		ad.showInterstitialAd(host);
		Host.await("imp", () -> server.hits("ads.example/track/interstitial/imp").size() == 1);
		assertEquals("onInterstitialAdShow", calls.get(1));
		View window = ad.frontWebView.getRootView();
		assertTrue(window.isAttachedToWindow());
		assertEquals(host.getWindow().getDecorView().getWindowToken(), ((WindowManager.LayoutParams) window.getLayoutParams()).token);
		findButton(window).performClick();
		assertEquals("onInterstitialAdClose", calls.get(2));
	}

	@Test
	public void interstitialIsThrottledAndNeedsANetwork() throws Exception {
		InterstitialAd ad = new InterstitialAd(host, "demo");
		ad.setInterstitialAdListener(calls);
		ad.loadInterstitialAd();
		Host.await("interstitial ad", () -> ad.frontWebView != null);
		// A second load while an ad is already loaded sends no request.
		ad.loadInterstitialAd();
		idle(0);
		Host.await("request 1", () -> adRequests("ads.example") == 1);

		// With no active network, a load fails at once with "network error!".
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ad.loadInterstitialAd();
		assertEquals("onInterstitialAdFailed:network error!", calls.get(calls.size() - 1));
	}

	@Test
	public void interstitialBuiltOfflineLoadsOnceOnlineAndShowsNothingBeforeLoading() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifi = connectivity.getActiveNetworkInfo();
		// Built while offline, then back online. The early show must produce no callback, and the
		// later load must still work.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		InterstitialAd ad = new InterstitialAd(host, "demo");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		ad.setInterstitialAdListener(calls);
		ad.showInterstitialAd(host);
		ad.loadInterstitialAd();
		Host.await("interstitial ad", () -> ad.frontWebView != null);
		pageFinished(ad.frontWebView);
		assertEquals(List.of("onInterstitialAdReady"), calls);
	}

	@Test
	public void fullScreenAdFillsItsContainerAndIsDismissed() throws Exception {
		FrameLayout container = new FrameLayout(host);
		host.setContentView(container);
		FullScreenAd ad = new FullScreenAd(host, container, "demo", calls, 3000);
		Host.await("full-screen ad", () -> ad.frontWebView != null);
		// A full-screen ad sends ad_type 4.
		assertEquals(4, new JSONObject(server.hits("api.adtrack.example/" + AD_REQUEST).get(0).body).optJSONObject("ad").optInt("ad_type"));
		pageFinished(ad.frontWebView);
		assertEquals(ad.frontWebView, container.getChildAt(0));
		// The ad enters with an animation.
		assertNotNull(ad.frontWebView.getAnimation());
		assertEquals("onFullScreenAdShow", calls.get(0));
		ad.frontWebView.jsAgent.dismiss();
		assertEquals("onFullScreenAdDismiss", calls.get(1));
	}

	@Test
	public void fullScreenAdFailsOnAnErrorAnswerOrATimeout() throws Exception {
		// An error answer's message is passed on in the failure callback.
		new FullScreenAd(host, new FrameLayout(host), "nokey", calls, 3000);
		Host.await("error answer", () -> !calls.isEmpty());
		assertEquals("onFullScreenAdFailed:unknown magic_key nokey", calls.get(0));

		calls.clear();
		server.answerDelay(2000);
		new FullScreenAd(host, new FrameLayout(host), "demo", calls, 3000);
		// Moves the looper 3 s forward, reaching the 3000 ms timeout given to the constructor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("onFullScreenAdFailed:request >= 3000", calls.get(0));

		calls.clear();
		// A third request this soon after the others is refused as too frequent.
		new FullScreenAd(host, new FrameLayout(host), "demo", calls, 3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(List.of("onFullScreenAdFailed:请求过于频繁!"), calls);
	}
}
