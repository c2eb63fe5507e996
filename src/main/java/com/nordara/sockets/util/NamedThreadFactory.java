/*
 * Creates threads for an executor, each named from the prefix and a counter that starts at one.
 */
package com.nordara.sockets.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "prefix-1", "prefix-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String prefix;
	/**
	 * Atomic, so threads created at once from several callers still get distinct numbers.
	 */
	private final AtomicInteger counter = new AtomicInteger();

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, prefix + "-" + counter.incrementAndGet());
	}
}
