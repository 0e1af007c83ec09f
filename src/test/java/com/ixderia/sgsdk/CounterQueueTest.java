package com.ixderia.sgsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.counter.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.request.QueuedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CounterQueueTest {

	@Before
	public void newProcess() {
		// As in a fresh process: no limit configured and no queue instance yet.
		TGSDK.setSDKConfig("counterLimit", null);
		ReflectionHelpers.setStaticField(CounterQueue.class, "instance", null);
	}

	private static CounterQueue open() {
		// Dropping the instance makes init build a new queue over the same database, as after a
		// restart.
		ReflectionHelpers.setStaticField(CounterQueue.class, "instance", null);
		CounterQueue.init(RuntimeEnvironment.getApplication());
		return CounterQueue.getInstance();
	}

	private static QueuedRequest request(String url, boolean persistent) {
		return new QueuedRequest(url, "{\"n\":1}", persistent);
	}

	@Test
	public void persistentRequestsComeBackOldestFirstAndSurviveANewQueue() {
		CounterQueue queue = open();
		queue.enqueue(request("https://a", true));
		// Not persistent, so it is missing from the new queue; count is 2, not 3.
		queue.enqueue(request("https://skipped", false));
		queue.enqueue(request("https://b", true));

		queue = open();
		assertEquals(2, (int) ReflectionHelpers.getField(queue, "count"));
		QueuedRequest first = queue.dequeue();
		assertEquals("https://a", first.url);
		assertEquals("{\"n\":1}", first.body);
		assertEquals("https://b", queue.dequeue().url);
		assertNull(queue.dequeue());
	}

	@Test
	public void anUnreadableHeadRowIsDroppedAndTheRowsBehindComeOut() {
		CounterQueue queue = open();
		ContentValues row = new ContentValues();
		row.put("content", "not json");
		// Written straight into the table with content that cannot be parsed.
		ReflectionHelpers.<SQLiteDatabase>getField(queue, "database").insert("counter_queue", null, row);
		queue.enqueue(request("https://after", true));

		queue = open();
		// A bad head row comes out as null and is removed. Here null does not mean empty, and the
		// next call returns the row behind it.
		assertNull(queue.dequeue());
		assertEquals("https://after", queue.dequeue().url);
		assertEquals(0, (int) ReflectionHelpers.getField(queue, "count"));
	}

	@Test
	public void counterLimitCapsTheQueueDroppingTheOldest() {
		// With a limit of 2 the third enqueue drops the oldest row.
		TGSDK.setSDKConfig("counterLimit", "2");
		CounterQueue queue = open();
		queue.enqueue(request("https://1", true));
		queue.enqueue(request("https://2", true));
		queue.enqueue(request("https://3", true));
		assertEquals("https://2", queue.dequeue().url);
		assertEquals("https://3", queue.dequeue().url);
		assertNull(queue.dequeue());
	}

	@Test
	public void aMissingOrBadCounterLimitMeans100() {
		// The limit is static and set again on every init. A missing or non-numeric value gives
		// 100, not the previous limit.
		TGSDK.setSDKConfig("counterLimit", "2");
		open();
		TGSDK.setSDKConfig("counterLimit", "lots");
		open();
		assertEquals(100, (int) ReflectionHelpers.getStaticField(CounterQueue.class, "limit"));
		TGSDK.setSDKConfig("counterLimit", "2");
		open();
		TGSDK.setSDKConfig("counterLimit", null);
		open();
		assertEquals(100, (int) ReflectionHelpers.getStaticField(CounterQueue.class, "limit"));
	}
}
