package com.nordara.storm.streaming.applications.notification;

/**
 * A message about a stream, handed to its listeners.
 */
public interface INotification {
    NotificationType getType();
}
