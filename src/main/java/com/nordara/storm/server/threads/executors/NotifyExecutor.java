/*
 * Delivers one notification to every registered stream listener on a worker thread. The caller
 * hands over the live listener list, and run walks an iterator taken at the start of the run.
 */
package com.nordara.storm.server.threads.executors;

import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotifyExecutor implements Runnable {

	private CopyOnWriteArrayList<IStreamUpdateListener> awaitingList;
	private INotification notification;

	public NotifyExecutor(CopyOnWriteArrayList<IStreamUpdateListener> awaitingList, INotification notification) {
		this.awaitingList = awaitingList;
		this.notification = notification;
	}

	@Override
	public void run() {
		ThreadPoolManager.getWorkerThreads().increment();
		try {
			if (awaitingList != null) {

				// A CopyOnWriteArrayList iterator works on a snapshot, so listeners added or
				// removed during delivery do not change who is called this time.
				Iterator<IStreamUpdateListener> cachedList = awaitingList.iterator();
				// An exception from one listener ends the loop, and the listeners after it are not
				// notified.
				cachedList.forEachRemaining(s -> s.onStreamChange(notification));

			}
		} catch (Exception e) {
			ThreadPoolManager.getLogger().error("RTMPPacketExecutor Exception: ", e);
		} finally {
			// Dropping the list reference makes a second run of this task a no-op.
			delete();
			ThreadPoolManager.getWorkerThreads().decrement();
		}

	}

	private void delete() {
		awaitingList = null;

	}

}
