package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.tormevex.video.utils.MD5;
import com.tormevex.video.widget.VideoPlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends StubServerTest {
	private static final String VIDEO = "https://ads.example/media/video.mp4";
	/**
	 * JUnit makes a new test object for each test, so every test starts with an empty list.
	 */
	private final Host.Calls calls = new Host.Calls();

	private TormeVexVideo fetch(String key, String until) {
		TormeVexVideo video = TormeVexVideo.getInstance().init(Host.activity(), key, calls);
		video.fetchedVideoAd();
		// Matches by prefix, so "onVideoAdFailed" also finds "onVideoAdFailed:" with its message.
		Host.await(until, () -> calls.stream().anyMatch(c -> c.startsWith(until)));
		return video;
	}

	private ActivityController<VideoAdActivity> play(TormeVexVideo video) {
		video.playVideoAd();
		// Robolectric records the started Intent but does not launch it, so the Activity is built
		// from that Intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoAdActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(VideoAdActivity.class, started).setup();
	}

	private static ShadowVideoView videoView(Activity activity) {
		// Depends on the layout order: the player view is the second child of the ad layout and
		// its VideoView is its first.
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf((VideoView) ((VideoPlayerView) content.getChildAt(1)).getChildAt(0));
	}

	private static ImageButton closeButton(Activity activity) {
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The close button is taken to be the last child; anything else there means it is not
		// shown yet.
		View last = content.getChildAt(content.getChildCount() - 1);
		return last instanceof ImageButton ? (ImageButton) last : null;
	}

	@Test
	public void videoAdIsFetchedCachedPlayedTrackedAndClosed() throws Exception {
		TormeVexVideo video = fetch("demo", "onVideoAdReady");
		// The first ad request carries the key, the ad type (1 for video), the app and the device.
		JSONObject request = new JSONObject(server.hits("ads.example/Api/AdTrack/index").get(0).body);
		assertEquals("demo", request.getJSONObject("ad").getString("magic_key"));
		assertEquals(1, request.getJSONObject("ad").getInt("ad_type"));
		assertTrue(request.has("app") && request.getJSONObject("device").has("device_sn"));
		File cached = new File(DownloadService.DL_PATH + MD5.getMD5(VIDEO));
		assertTrue(cached.exists() && video.isVideoReady());

		ActivityController<VideoAdActivity> controller = play(video);
		VideoAdActivity activity = controller.get();
		assertTrue(activity.getIntent().getStringArrayListExtra(ParserTags.install_start).get(0).endsWith("/install_start"));
		assertTrue(activity.getIntent().getStringArrayListExtra(ParserTags.down_start).get(0).endsWith("/down_start"));
		assertEquals(null, closeButton(activity));

		ShadowVideoView videoView = videoView(activity);
		assertEquals(cached.getPath(), videoView.getVideoPath());
		// Robolectric's VideoView plays nothing, so preparing and completing are told to its
		// listeners by hand.
		videoView.getOnPreparedListener().onPrepared(null);
		Host.await("progress", () -> calls.contains("onVideoAdPlayProgress"));
		videoView.getOnCompletionListener().onCompletion(null);
		Host.await("imp tracking", () -> server.hits("ads.example/track/video/imp").size() == 1
				&& server.hits("ads.example/track/video/video_imp").size() == 1
				&& server.hits("ads.example/track/video/video_start").size() == 1);
		assertTrue(calls.contains("onVideoAdPlayComplete"));

		closeButton(activity).performClick();
		assertTrue(activity.isFinishing());
		// The close callback comes from the Activity being torn down, after the click finishes it.
		controller.pause().stop().destroy();
		assertEquals("onVideoAdClose", calls.get(calls.size() - 1));
	}

	@Test
	public void videoSkipConfigShowsTheCloseButtonAtOnceAndSkippingIsNoFailure() {
		Host.activity();
		AdManager.getInstance().initAdManager(RuntimeEnvironment.getApplication(), "skip");
		// The key's config must be loaded before the ad is fetched, or the skip setting is not yet
		// known.
		Host.await("config", () -> ConfigureModule.getConfigureData("skip", "video_skip") != null);
		ActivityController<VideoAdActivity> controller = play(fetch("skip", "onVideoAdReady"));
		closeButton(controller.get()).performClick();
		controller.pause().stop().destroy();
		assertEquals("onVideoAdClose", calls.get(calls.size() - 1));
		assertFalse(calls.stream().anyMatch(c -> c.startsWith("onVideoAdPlayFailed")));
	}

	@Test
	public void aPlayerErrorIsReportedOnce() {
		ActivityController<VideoAdActivity> controller = play(fetch("demo", "onVideoAdReady"));
		// Tearing down after an error must not report the failure a second time.
		videoView(controller.get()).getOnErrorListener().onError(null, 1, 0);
		controller.pause().stop().destroy();
		assertEquals(List.of("onVideoAdPlayFailed:Video player error"),
				calls.stream().filter(c -> c.startsWith("onVideoAdPlay") && !c.endsWith("Progress")).toList());
	}

	@Test
	public void landingPagesGetNoLocationAndNoFiles() {
		VideoAdActivity activity = play(fetch("demo", "onVideoAdReady")).get();
		// Read through reflection, so renaming the field breaks this test.
		WebView page = ReflectionHelpers.getField(activity, "adWebView");
		boolean[] allowed = { true };
		// The flag starts true, so a prompt that is never answered also fails the test.
		shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ads.example",
				(origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
		assertFalse(page.getSettings().getAllowFileAccess());
	}

	@Test
	public void unknownKeyFailsWithTheServersMessage() {
		fetch("nokey", "onVideoAdFailed");
		assertEquals("onVideoAdFailed:unknown magic_key nokey", calls.get(0));
	}

	@Test
	public void installedPackageIsRetriedThenNotFound() {
		fetch("installed", "onVideoAdFailed");
		assertEquals(List.of("onVideoAdFailed:Video Ad not found"), calls);
		// Four ad requests reach the server for this key before the one failure is reported.
		assertEquals(4, server.hits("ads.example/Api/AdTrack/index").size());
	}
}
