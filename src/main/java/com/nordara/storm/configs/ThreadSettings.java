/*
 * Carries the reader, transport, worker and writer pool sizes as immutable ints. Each size is set
 * once in the constructor and read back through its own getter.
 */
package com.nordara.storm.configs;

/**
 * Sizes of the four thread pools from <ThreadPools>.
 */
public class ThreadSettings {
	private final int readerThreadCount;
	private final int transportThreadCount;
	private final int workerThreadCount;
	private final int writerThreadCount;

	/**
	 * Counts are stored exactly as passed, with no check, so a zero or negative size reaches
	 * whatever code later sizes the pools from it.
	 */
	public ThreadSettings(int readerThreadCount, int transportThreadCount, int workerThreadCount, int writerThreadCount) {
		this.readerThreadCount = readerThreadCount;
		this.transportThreadCount = transportThreadCount;
		this.workerThreadCount = workerThreadCount;
		this.writerThreadCount = writerThreadCount;
	}

	public int getReaderThreadCount() {
		return readerThreadCount;
	}

	public int getTransportThreadCount() {
		return transportThreadCount;
	}

	public int getWorkerThreadCount() {
		return workerThreadCount;
	}

	public int getWriterThreadCount() {
		return writerThreadCount;
	}
}
