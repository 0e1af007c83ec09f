package com.tormevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.fentadex.sdk.activity.EPayActivity;
import com.fentadex.sdk.activity.R;
import com.fentadex.sdk.b.PayModel;
import com.ixderia.sgsdk.adsdk.TGSDKADZplayads;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.counter.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.request.QueuedRequest;
import com.tormevex.stub.StubServer;
import com.tormevex.video.AdBanner;
import com.tormevex.video.AdBannerListener;
import com.tormevex.video.FullScreenAd;
import com.tormevex.video.FullScreenAdListener;
import com.tormevex.video.InterstitialAd;
import com.tormevex.video.InterstitialAdListener;
import com.tormevex.video.TormeVexVideo;
import com.tormevex.video.VideoAdActivity;
import com.tormevex.video.VideoAdListener;
import com.tormevex.video.widget.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What a host app does with the library, with Robolectric as the phone and the stand-in server as
 * the internet. Where Robolectric has no renderer or player, it plays their part itself.
 * Run: mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
	/**
	 * One proxy stands in for every listener type, so each callback the library makes is printed
	 * with its arguments.
	 */
	private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { VideoAdListener.class, AdBannerListener.class, InterstitialAdListener.class,
					FullScreenAdListener.class, ITGADListener.class, ITGADMonitorListener.class,
					ITGPreloadListener.class, ITGRewardVideoADListener.class },
			(proxy, method, args) -> {
				// equals, hashCode and toString go to the test instance; returning null from
				// hashCode would throw when a listener is stored in a hash map.
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}
				System.out.println("  listener: " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
				// Every listener method here returns void, so null is an acceptable answer for all
				// of them.
				return null;
			});

	/**
	 * The cast is unchecked but always holds, because the proxy implements every listener
	 * interface listed above.
	 */
	@SuppressWarnings("unchecked")
	private <T> T listener() {
		return (T) listener;
	}

	/**
	 * Polls for up to 500 × 20 ms = 10 s, idling the main looper each round so posted callbacks
	 * run. On timeout it returns without failing.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Robolectric renders no pages, so the test reports the ad's page as loaded itself.
	 */
	private static void pageFinished(Object ad) {
		WebView page = ReflectionHelpers.getField(ad, "frontWebView");
		shadowOf(page).getWebViewClient().onPageFinished(page, "");
	}

	/**
	 * Prints this section's tracker hits and then clears them, so the next section sees only its
	 * own hits.
	 */
	private static void trackers(StubServer server, String title) {
		System.out.println("  trackers hit: " + server.hits("ads.example/track/").stream().map(h -> h.url).toList());
		server.clear();
		System.out.println(title);
	}

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			// Lets Imei read the device's IMEIs instead of falling into its catch.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			// Sets the type name so that getTypeName() answers WIFI.
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
			// The activity has window focus, as a foreground one would on a phone.
			Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();

			System.out.println("Banner:");
			AdBanner banner = new AdBanner(activity, "demo");
			banner.setAdBannerListener(listener());
			activity.setContentView(banner);
			// The ad builds its WebView only after its own request comes back, hence the wait.
			await(() -> ReflectionHelpers.getField(banner, "frontWebView") != null);
			pageFinished(banner);
			await(() -> !server.hits("ads.example/track/banner/imp").isEmpty());
			banner.destory();

			trackers(server, "Video ad:");
			TormeVexVideo video = TormeVexVideo.getInstance().init(activity, "demo", listener());
			video.fetchedVideoAd();
			await(video::isVideoReady);
			video.playVideoAd();
			// Robolectric records started activities instead of launching them, so the player is
			// built from the recorded Intent.
			Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			ActivityController<VideoAdActivity> playing = Robolectric.buildActivity(VideoAdActivity.class, play).setup();
			VideoAdActivity player = playing.get();
			ViewGroup content = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
			// This depends on the player's layout: the VideoPlayerView is the content's second
			// child, and it holds the VideoView.
			ShadowVideoView videoView = shadowOf((VideoView) ((VideoPlayerView) content.getChildAt(1)).getChildAt(0));
			// ShadowVideoView plays nothing, so the test fires the prepared and completion events
			// by hand.
			videoView.getOnPreparedListener().onPrepared(null);
			videoView.getOnCompletionListener().onCompletion(null);
			await(() -> !server.hits("ads.example/track/video/video_imp").isEmpty());
			playing.pause().stop().destroy();

			trackers(server, "Interstitial:");
			InterstitialAd interstitial = new InterstitialAd(activity, "demo");
			interstitial.setInterstitialAdListener(listener());
			interstitial.loadInterstitialAd();
			await(() -> ReflectionHelpers.getField(interstitial, "frontWebView") != null);
			// The page has to have finished loading before showInterstitialAd.
			pageFinished(interstitial);
			interstitial.showInterstitialAd(activity);
			await(() -> !server.hits("ads.example/track/interstitial/imp").isEmpty());

			trackers(server, "Full-screen ad:");
			FrameLayout container = new FrameLayout(activity);
			activity.setContentView(container);
			FullScreenAd fullScreen = new FullScreenAd(activity, container, "demo", listener(), 3000);
			await(() -> ReflectionHelpers.getField(fullScreen, "frontWebView") != null);
			pageFinished(fullScreen);
			await(() -> !server.hits("ads.example/track/fullscreen/imp").isEmpty());

			trackers(server, "ZplayAds through TGSDK:");
			// The constructor registers these promo parameters for "zplayads"; checkParams reads
			// them back.
			TGSDKAD ad = new TGSDKAD("zplayads", Map.of("ZplayAdsAppId", "app-1", "ZplayAdsAdUnitId", "unit-1"));
			TGSDKADConfig award = new TGSDKADConfig(TGSDKADConfig.TGAdType.TGAdType3rdAward, "level-end");
			TGSDKADZplayads zplay = new TGSDKADZplayads();
			zplay.setADListener(listener());
			zplay.setADMonitorListener(listener());
			zplay.setRewardVideoADListener(listener());
			System.out.println("  checkParams: " + zplay.checkParams(ad));
			zplay.preload(activity, ad, award, listener());
			zplay.show(activity, ad, award);

			System.out.println("Request queue:");
			CounterQueue.init(app);
			// Persistent, so CounterQueue stores it as JSON.
			CounterQueue.getInstance().enqueue(new QueuedRequest("https://ads.example/track/queued", "{}", true));
			System.out.println("  dequeued: " + CounterQueue.getInstance().dequeue().toJson());

			System.out.println("Payment:");
			Intent pay = new Intent(app, EPayActivity.class)
					.putExtra("payModel", new PayModel("Gems", "60 gems", 600, "app-1", "user-1", "https://checkout.example/notify"));
			EPayActivity payment = Robolectric.buildActivity(EPayActivity.class, pay).setup().get();
			payment.findViewById(R.id.go_pay).performClick();
			// A ProgressDialog from LoadingHelper shows first, so the wait is for the confirm
			// dialog that follows it.
			await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			Dialog confirm = ShadowDialog.getLatestDialog();
			// Child 0 is the message and child 1 is text1's button, following DialogUtil's order.
			ViewGroup buttons = (ViewGroup) ((ViewGroup) confirm.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println("  confirm dialog, answering: " + ((android.widget.TextView) buttons.getChildAt(1)).getText());
			buttons.getChildAt(1).performClick();
			// The notify POST runs on its own thread, so the wait also covers the server hit.
			await(() -> payment.isFinishing() && !server.hits("checkout.example/notify").isEmpty());
			System.out.println("  activity result: " + shadowOf(payment).getResultCode() + ", payment server hits: "
					+ server.hits("checkout.example/").stream().map(h -> h.url).toList());
		} finally {
			// Stops the stub server even when a step above throws.
			StubServer.stop();
		}
	}
}
