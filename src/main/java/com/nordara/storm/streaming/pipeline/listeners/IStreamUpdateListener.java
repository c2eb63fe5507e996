/*
 * Declares a single callback that receives an INotification when a stream changes.
 */
package com.nordara.storm.streaming.pipeline.listeners;

import com.nordara.storm.streaming.applications.notification.INotification;

public interface IStreamUpdateListener {
    public void onStreamChange(INotification notification);
}
