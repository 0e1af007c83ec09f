package com.tormevex.video.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.tormevex.video.Device;
import com.tormevex.video.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {

	private static Record record(String url, String pkg, String downsucc) {
		Record r = new Record();
		r.setUrl(url);
		r.setPkgName(pkg);
		r.setDownsucc(downsucc);
		// getTodayRecords leaves out records of another owner, as the second test checks.
		r.setOwner("com.tormevex.video");
		r.setDayofyear(Device.getToday());
		return r;
	}

	@Test
	public void recordIsFoundByPackageAndByUrlAndASecondInsertUpdatesIt() {
		Context context = RuntimeEnvironment.getApplication();
		// AdManager's first call makes the download folder, where the database lives
		new File(DownloadService.DL_PATH).mkdirs();
		long id = DatabaseUtils.insertRecord(context, record("https://ads.example/a.apk", "com.db.one", "t1@@"));

		// An empty url with a package looks the record up by package; a url with a null package
		// looks it up by url.
		assertEquals("https://ads.example/a.apk", DatabaseUtils.getRecord(context, "", "com.db.one").getUrl());
		Record byUrl = DatabaseUtils.getRecord(context, "https://ads.example/a.apk", null);
		assertNotNull(byUrl);
		assertEquals("com.db.one", byUrl.getPkgName());

		// The same package again updates the stored row, keeps its id and replaces url and
		// downsucc.
		long again = DatabaseUtils.insertRecord(context, record("https://ads.example/b.apk", "com.db.one", "t2@@"));
		assertEquals(id, again);
		Record updated = DatabaseUtils.getRecord(context, "", "com.db.one");
		assertEquals("https://ads.example/b.apk", updated.getUrl());
		assertEquals("t2@@", updated.getDownsucc());
	}

	@Test
	public void todayRecordsAreTodaysAndThisAppsOnly() {
		Context context = RuntimeEnvironment.getApplication();
		new File(DownloadService.DL_PATH).mkdirs();
		DatabaseUtils.insertRecord(context, record("https://ads.example/t.apk", "com.today.mine", null));
		Record yesterday = record("https://ads.example/y.apk", "com.yesterday.mine", null);
		// A record from a day earlier must not count as today's.
		yesterday.setDayofyear(Device.getToday() - 1);
		DatabaseUtils.insertRecord(context, yesterday);
		Record other = record("https://ads.example/o.apk", "com.today.other", null);
		other.setOwner("com.other.app");
		DatabaseUtils.insertRecord(context, other);

		List<String> today = new ArrayList<String>();
		for (Record r : DatabaseUtils.getTodayRecords(context)) {
			today.add(r.getPkgName());
		}
		assertTrue(today.contains("com.today.mine"));
		assertFalse(today.contains("com.yesterday.mine") || today.contains("com.today.other"));
	}
}
