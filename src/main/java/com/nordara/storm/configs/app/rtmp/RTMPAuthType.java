package com.nordara.storm.configs.app.rtmp;

/**
 * Where publish credentials are checked: LOCAL (the application's own <auth> list), GLOBAL (the
 * server-wide auth_publish.xml), MANAGED and REQUEST (taken as given, or asked of the
 * authorization service).
 */
public enum RTMPAuthType {
    LOCAL, GLOBAL, MANAGED, REQUEST, UNKNOWN
}
