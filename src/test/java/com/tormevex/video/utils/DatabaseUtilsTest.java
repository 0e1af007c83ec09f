package com.tormevex.video.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.tormevex.video.Device;
import com.tormevex.video.DownloadService;

import java.io.File;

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

		assertEquals("https://ads.example/a.apk", DatabaseUtils.getRecord(context, "", "com.db.one").getUrl());
		Record byUrl = DatabaseUtils.getRecord(context, "https://ads.example/a.apk", null);
		assertNotNull(byUrl);
		assertEquals("com.db.one", byUrl.getPkgName());

		long again = DatabaseUtils.insertRecord(context, record("https://ads.example/b.apk", "com.db.one", "t2@@"));
		assertEquals(id, again);
		Record updated = DatabaseUtils.getRecord(context, "", "com.db.one");
		assertEquals("https://ads.example/b.apk", updated.getUrl());
		assertEquals("t2@@", updated.getDownsucc());
	}
}
