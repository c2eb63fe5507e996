/*
 * The only kind of notification; it is returned by StreamStatusUpdateNotification.
 */
package com.nordara.storm.streaming.applications.notification;

public enum NotificationType {
    ON_STREAM_STATUS_UPDATE
}
