package com.tormevex.video.net;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The request threads: execute queues a task at the tail, executeUrgent at the head of the same
 * queue.
 */
public class TaskThreadPool {
	private static final int THREADS = 4;
	private static TaskThreadPool instance;
	private final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>();
	/**
	 * Four fixed threads over an unbounded queue, so execute never rejects and never adds threads.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 0L,
			TimeUnit.MILLISECONDS, queue);

	private TaskThreadPool() {
		// every thread waits on the queue, so a task always goes through it
		executor.prestartAllCoreThreads();
	}

	public static synchronized TaskThreadPool getInstance() {
		if (instance == null) {
			instance = new TaskThreadPool();
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	public void executeUrgent(Runnable runnable) {
		// Skips the executor and goes to the head of the queue, so it is taken before anything
		// queued by execute.
		queue.offerFirst(runnable);
	}
}
