package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.tormevex.video.downloader.DownloadCallback;
import com.tormevex.video.downloader.DownloadManager;
import com.tormevex.video.downloader.DownloadRequest;
import com.tormevex.video.downloader.Priority;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends StubServerTest {
	private static final String APK = "https://ads.example/media/game.apk";
	private static final String GAME = "com.example.game";
	private Application app;

	@Before
	public void setUp() {
		Host.activity();
		app = RuntimeEnvironment.getApplication();
		new File(DownloadService.DL_PATH).mkdirs();
	}

	/** The ad's record as a click stores it, its trackers under track/dl/. */
	private void clickRecord() {
		// Each tracker URL ends in "@@", the separator between trackers.
		Record record = new Record();
		record.setUrl(APK);
		record.setPkgName(GAME);
		record.setAppname("Example Game");
		for (String event : new String[] { "down_start", "down_succ", "install_start", "install_succ", "active" }) {
			String url = "https://ads.example/track/dl/" + event + "@@";
			switch (event) {
			case "down_start": record.setDownstart(url); break;
			case "down_succ": record.setDownsucc(url); break;
			case "install_start": record.setInstallstart(url); break;
			case "install_succ": record.setInstallsucc(url); break;
			default: record.setAppactive(url);
			}
		}
		record.setOwner(app.getPackageName());
		record.setDayofyear(Device.getToday());
		DatabaseUtils.insertRecord(app, record);
		DatabaseUtils.updateRecord(app, record, GAME);
	}

	/** The system's part: runs the service for the Intent the SDK started. */
	private static void runService(Intent intent) {
		// Robolectric only records started services, so this runs one with flags 0 and startId 1.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	private Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String notificationText() {
		// Notifications are keyed by the package name's hashCode.
		return notifications().getNotification(GAME.hashCode()).extras.getString("android.text");
	}

	private int hits(String event) {
		return server.hits("ads.example/track/dl/" + event).size();
	}

	@Test
	public void apkIsDownloadedTrackedAndInstalled() {
		clickRecord();
		Bundle extra = new Bundle();
		extra.putString(ParserTags.lpg, APK);
		extra.putString(ParserTags.pkg, GAME);
		DownloadService.actionDownloadService(app, DownloadService.ACTION_DOWNLOAD_START, extra);
		Intent download = nextService();
		runService(download);
		// trackers go to the head of the request queue, so they may come in any order
		Host.await("download", () -> hits("down_start") == 1 && hits("down_succ") == 1 && hits("install_start") == 1);
		// Once downloaded, the APK is opened for install with the package-archive MIME type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(notificationText().contains("已下载完成"));
		String path = DatabaseUtils.getRecord(app, "", GAME).getFilePath();
		// The downloaded file lies under DL_PATH and is stored in the record.
		assertTrue(path.startsWith(DownloadService.DL_PATH) && new File(path).exists());

		// Running the same download again finds the file. It tracks down_succ again and reopens
		// the same install, without a second down_start.
		runService(download);
		Host.await("second down_succ", () -> hits("down_succ") == 2);
		assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
		assertEquals(1, hits("down_start"));
	}

	@Test
	public void installOfADownloadedApkIsFollowedUp() throws Exception {
		clickRecord();
		File apk = new File(DownloadService.DL_PATH, "followup.apk");
		// The "stub.apk" system property must name a real APK file.
		Files.copy(Paths.get(System.getProperty("stub.apk")), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Record downloaded = new Record();
		downloaded.setFilePath(apk.getPath());
		downloaded.setDayofyear(Device.getToday());
		downloaded.setOwner(app.getPackageName());
		// Marks the package as downloaded today, so the startup check picks it up.
		DatabaseUtils.updateRecord(app, downloaded, GAME);

		// a new process: the first init registers the receiver and, on Wi-Fi, checks today's downloads
		ReflectionHelpers.setField(AdManager.getInstance(), "isInited", false);
		AdManager.getInstance().initAdManager(app, "demo");
		Intent check = nextService();
		assertEquals(DownloadService.ACTION_CHECK_UNFINISH, check.getStringExtra("action"));
		runService(check);
		Host.await("downloaded notification", () -> notifications().getNotification(GAME.hashCode()) != null);
		assertTrue(notificationText().contains("已下载完成"));

		ComponentName main = new ComponentName(GAME, GAME + ".Main");
		// Gives the package a launcher activity for ACTION_PACKAGE_ADDED to open.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
		// The receiver starts the service asynchronously, so the test waits for it.
		Host.await("package added", () -> shadowOf(app).peekNextStartedService() != null);
		Intent added = nextService();
		assertEquals(DownloadService.ACTION_PKG_ADD, added.getStringExtra("action"));
		runService(added);
		// The installed app's launcher activity is opened.
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(notificationText().contains("已安装成功"));
		Host.await("install tracking", () -> hits("install_succ") == 1 && hits("active") == 1);
	}

	private static int idOf(Map<Integer, Record> downloads, String pkg) {
		return downloads.entrySet().stream().filter(e -> pkg.equals(e.getValue().getPkgName())).findFirst().get().getKey();
	}

	@Test
	public void aDownloadWithoutARecordIsTrackedThenReleasedAfterOneMoreTry() {
		// Every request gets 404, so the download can only fail.
		server.answerStatus(404);
		String pkg = "com.example.unrecorded";
		Bundle extra = new Bundle();
		extra.putString(ParserTags.lpg, "https://ads.example/media/missing.apk");
		extra.putString(ParserTags.pkg, pkg);
		DownloadService.actionDownloadService(app, DownloadService.ACTION_DOWNLOAD_START, extra);
		DownloadService service = Robolectric.buildService(DownloadService.class, nextService()).create().startCommand(0, 1).get();
		// Static state of the service, reached by reflection.
		Map<Integer, Record> downloads = ReflectionHelpers.getStaticField(DownloadService.class, "downloadingRecords");
		Set<String> packages = ReflectionHelpers.getStaticField(DownloadService.class, "downloadingPackages");
		assertTrue(packages.contains(pkg));

		// the download manager's own retries are spent
		int first = idOf(downloads, pkg);
		// The first failure retries under a new id. The second one releases the package and drops
		// that id.
		service.onFailure(first, 404, "status 404");
		int second = idOf(downloads, pkg);
		service.onFailure(second, 404, "status 404");
		assertFalse(packages.contains(pkg));
		assertFalse(downloads.containsKey(second));
		// A late failure for the id that was already replaced must not throw.
		service.onFailure(first, 404, "status 404");
	}

	@Test
	public void failedDownloadsAreRetriedThenFail() {
		server.answerStatus(500);
		final List<String> calls = new CopyOnWriteArrayList<String>();
		DownloadCallback callback = new DownloadCallback() {
			public void onStart(int id, long total) { calls.add("onStart"); }
			public void onProgress(int id, long written, long total) { calls.add("onProgress"); }
			public void onRetry(int id) { calls.add("onRetry"); }
			public void onSuccess(int id, String path) { calls.add("onSuccess"); }
			public void onFailure(int id, int status, String msg) { calls.add("onFailure:" + status); }
		};
		// One thread, so requests run one after another.
		DownloadManager manager = new DownloadManager.Builder().context(app).threadPoolSize(1).build();
		DownloadRequest.Builder request = new DownloadRequest.Builder().downloadCallback(callback).retryTime(2)
				.retryInterval(10, TimeUnit.MILLISECONDS).progressInterval(1, TimeUnit.SECONDS).priority(Priority.HIGH);
		// A request without a URL is refused with -1.
		assertEquals(-1, manager.add(request.build()));
		manager.add(request.url(APK).build());
		Host.await("failure", () -> calls.contains("onFailure:500"));
		// retryTime 2 gives 2 retries after the first try, so 3 hits in all. onStart never comes
		// because every answer is 500.
		assertEquals(List.of("onRetry", "onRetry", "onFailure:500"), calls);
		assertEquals(3, server.hits("ads.example/media/game.apk").size());
	}
}
