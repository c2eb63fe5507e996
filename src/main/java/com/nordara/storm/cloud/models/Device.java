package com.nordara.storm.cloud.models;

/**
 * Kind of device a viewer watches on, sent with the viewer statistics.
 */
public enum Device {
    DESKTOP,
    MOBILE,
    TABLET
}
