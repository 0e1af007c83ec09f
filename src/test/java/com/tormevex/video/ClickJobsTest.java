package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.tormevex.video.utils.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ClickJobsTest extends StubServerTest {
	/**
	 * A link ending in .apk is handled as a download rather than a page.
	 */
	private static final String APK = "https://ads.example/media/game.apk";
	private final Host.Calls calls = new Host.Calls();
	private Activity host;
	private Application app;

	@Before
	public void setUp() {
		host = Host.activity();
		app = RuntimeEnvironment.getApplication();
		// The download directory must exist before any job writes to it.
		new File(DownloadService.DL_PATH).mkdirs();
	}

	/**
	 * Trackers sit under track/<pkg>/ so hits can be counted per ad. The empty deep_link keeps the
	 * deep-link branch off.
	 */
	private static Ad ad(int adtype, String pkg) {
		Ad ad = new Ad();
		ad.adtype = adtype;
		ad.lpg = "https://ads.example/landing/" + pkg;
		ad.pkg = pkg;
		ad.deep_link = "";
		ad.click.add("https://ads.example/track/" + pkg + "/click");
		ad.down_succ.add("https://ads.example/track/" + pkg + "/down_succ");
		return ad;
	}

	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	private String downloadAction(String key) {
		Intent service = shadowOf(app).getNextStartedService();
		Bundle extra = service.getBundleExtra("extra");
		return service.getStringExtra("action") + " " + extra.getString(key);
	}

	@Test
	public void pageClickOnABannerOpensTheLandingPageAndTracks() {
		AdBanner banner = new AdBanner(host, "demo");
		banner.setAdBannerListener(calls);
		host.setContentView(banner);
		Host.await("banner ad", () -> banner.frontWebView != null);
		AdWebView page = banner.frontWebView;
		page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 11, 21, 0));
		page.jsAgent.adClick("https://ads.example/track/banner/extra?dx=IT_CLK_PNT_DOWN_X&uy=IT_CLK_PNT_UP_Y");

		assertEquals("onAdClick", calls.get(calls.size() - 1));
		Intent landing = nextActivity();
		assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
		assertEquals("https://ads.example/landing/game", landing.getStringExtra("url"));
		assertEquals("com.example.game", landing.getStringExtra(ParserTags.pkg));
		// A click stores a record for the package that holds its down_succ trackers.
		assertTrue(DatabaseUtils.getRecord(app, "", "com.example.game").getDownsucc().contains("/track/banner/down_succ"));
		Host.await("click tracking", () -> server.hits("ads.example/track/banner/click").size() == 1
				&& server.hits("ads.example/track/banner/extra?dx=10.0&uy=21.0").size() == 1);
		banner.destory();
	}

	@Test
	public void pageClickBranchesOnTheAdType() {
		JavaScriptInterface bridge = new JavaScriptInterface(host);
		bridge.setAd(ad(1, "com.click.one"));
		// Ad type 1 starts the download at once, shows a toast and stores a record.
		bridge.adClick("");
		assertEquals("正在下载中...请稍候!", ShadowToast.getTextOfLatestToast());
		assertEquals("b https://ads.example/landing/com.click.one", downloadAction(ParserTags.lpg));
		assertEquals("com.click.one", DatabaseUtils.getRecord(app, "", "com.click.one").getPkgName());

		// Ad type 3 opens the landing page with ACTION_VIEW.
		bridge.setAd(ad(3, "com.click.three"));
		bridge.adClick("");
		Intent view = nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://ads.example/landing/com.click.three", view.getDataString());

		// Ad type 2 with a deep link that some app can handle opens the deep link.
		Ad deep = ad(2, "com.click.deep");
		deep.deep_link = "game://open";
		canHandle(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open")));
		bridge.setAd(deep);
		bridge.adClick("");
		assertEquals("game://open", nextActivity().getDataString());

		// "@@" separates trackers, so both show URLs are hit.
		bridge.adShow("https://ads.example/track/show/a@@https://ads.example/track/show/b");
		Host.await("click and show tracking", () -> server.hits("ads.example/track/show/").size() == 2
				&& server.hits("ads.example/track/com.click.deep/click").size() == 1);
	}

	/**
	 * Makes the package manager report an activity for the intent, as if another app handles it.
	 */
	private void canHandle(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.other.app";
		info.activityInfo.name = "Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void linkClicksDownloadOpenTheLandingPageOrTheBrowser() {
		AdWebClient client = new AdWebClient(host);
		WebView view = new WebView(host);
		client.setAd(ad(2, "com.link.apk"));
		// An .apk link is consumed (true) and starts a download.
		assertTrue(client.shouldOverrideUrlLoading(view, APK));
		assertEquals("b " + APK, downloadAction(ParserTags.lpg));

		client.setAd(ad(2, "com.link.lpg"));
		// Any other link opens the ad's landing page in AdActivity, not the clicked URL.
		client.shouldOverrideUrlLoading(view, "https://ads.example/page");
		assertEquals("https://ads.example/landing/com.link.lpg", nextActivity().getStringExtra("url"));

		Ad noLanding = ad(2, "");
		noLanding.lpg = "";
		client.setAd(noLanding);
		// With no landing page, a URL that no app handles opens in AdActivity. One that an app
		// handles goes out by ACTION_VIEW.
		client.shouldOverrideUrlLoading(view, "https://ads.example/nobody");
		assertEquals(AdActivity.class.getName(), nextActivity().getComponent().getClassName());
		canHandle(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.example/browser")));
		client.shouldOverrideUrlLoading(view, "https://ads.example/browser");
		assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
		Host.await("click tracking", () -> server.hits("ads.example/track/com.link.apk/click").size() == 1);
	}

	@Test
	public void landingPageShowsItsUrlAndDownloadsApkLinks() {
		// The record must already exist, because the landing page's download updates it.
		DatabaseUtils.insertRecord(app, recordOf(ad(2, "com.landing.game")));
		Intent intent = new Intent(app, AdActivity.class).putExtra("url", "https://ads.example/landing/x")
				.putExtra(ParserTags.pkg, "com.landing.game");
		AdActivity landing = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		WebView page = (WebView) ((android.view.ViewGroup) landing.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://ads.example/landing/x", shadowOf(page).getLastLoadedUrl());

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, APK));
		assertEquals("b " + APK, downloadAction(ParserTags.lpg));
		// The download URL replaces the landing URL in the record.
		assertEquals(APK, DatabaseUtils.getRecord(app, "", "com.landing.game").getUrl());
		assertTrue(DatabaseUtils.getRecord(app, "", "com.landing.game").getDownsucc().contains("down_succ"));
		// The landing page finishes once the download is handed off.
		assertTrue(landing.isFinishing());
	}

	static com.tormevex.video.utils.Record recordOf(Ad ad) {
		com.tormevex.video.utils.Record record = new com.tormevex.video.utils.Record();
		record.setUrl(ad.lpg);
		record.setPkgName(ad.pkg);
		record.setDownsucc(Utils.list2String(ad.down_succ));
		record.setOwner(RuntimeEnvironment.getApplication().getPackageName());
		record.setDayofyear(Device.getToday());
		return record;
	}
}
