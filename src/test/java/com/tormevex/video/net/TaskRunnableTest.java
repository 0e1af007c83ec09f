package com.tormevex.video.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormevex.video.Host;
import com.tormevex.video.StubServerTest;
import com.tormevex.video.TrackParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest extends StubServerTest {

	@Test
	public void aNon2xxAnswerReachesOnErrorWithItsMessage() throws Exception {
		// Every answer is 503 until clear(), which the next test's setup calls.
		server.answerStatus(503);
		final List<String> calls = new CopyOnWriteArrayList<String>();
		// The id 7 comes back as the task's taskId.
		HttpUtil.AddTaskToQueueTail("https://ads.example/track/any", 7, null, new TrackParser(),
				new TaskEntity.OnResultListener() {
					public void onResult(Object task) {
						calls.add("onResult");
					}

					public void onError(Object task) {
						calls.add("onError:" + ((TaskEntity) task).taskId + ":" + ((TaskEntity) task).errorMsg.errorMessage);
					}
				});
		Host.await("onError", () -> !calls.isEmpty());
		assertEquals("onError:7:http status 503", calls.get(0));
	}

	@Test
	public void urgentTasksRunBeforeQueuedOnes() throws Exception {
		TaskThreadPool pool = TaskThreadPool.getInstance();
		// Relies on the pool having four threads: with more, the later tasks would run at once and
		// the order would not be tested.
		final CountDownLatch busy = new CountDownLatch(4);
		final Semaphore release = new Semaphore(0);
		for (int i = 0; i < 4; i++) {
			pool.execute(() -> {
				busy.countDown();
				try {
					release.acquire();
				} catch (InterruptedException e) {
				}
			});
		}
		// All four threads must be held before the two tasks are queued, or one could start before
		// the urgent one is added.
		assertTrue(busy.await(5, TimeUnit.SECONDS));
		final List<String> order = new CopyOnWriteArrayList<String>();
		final CountDownLatch done = new CountDownLatch(2);
		pool.execute(() -> { order.add("tail"); done.countDown(); });
		pool.executeUrgent(() -> { order.add("urgent"); done.countDown(); });
		// one thread is freed: it takes the queue's head first, then the tail
		release.release(1);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The pool is a shared instance, so the held threads are let go and later tests get them
		// back.
		release.release(3);
		assertEquals(List.of("urgent", "tail"), order);
	}
}
