/*
 * Fixed-size thread pool: core and maximum are both poolSize, every thread starts in the
 * constructor, and extra tasks wait in the queue that getAwaitingJobsCount reads.
 */
package com.nordara.storm.server.threads.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool with an unbounded queue. Tasks mark themselves busy with increment() and decrement(),
 * which is what getActiveThreadCount() counts.
 */
public class SmartPoolExecutor extends ThreadPoolExecutor {
	/**
	 * Counts only tasks that call increment and decrement themselves, so it can differ from the
	 * pool's own active count. It stays accurate only while each increment is paired with a
	 * decrement, as the executor tasks do in their finally blocks.
	 */
	private final AtomicInteger activeThreads = new AtomicInteger();

	public SmartPoolExecutor(int poolSize, ThreadFactory threadFactory) {
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory);
		prestartAllCoreThreads();
	}

	public void increment() {
		activeThreads.incrementAndGet();
	}

	public void decrement() {
		activeThreads.decrementAndGet();
	}

	public int getActiveThreadCount() {
		return activeThreads.get();
	}

	public long getCompletedJobCount() {
		return getCompletedTaskCount();
	}

	public int getAwaitingJobsCount() {
		return getQueue().size();
	}
}
