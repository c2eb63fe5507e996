/*
 * Kinds of credentials an AuthData holds; NONE is its default.
 */
package com.nordara.storm.streaming.authorization;

public enum AuthMethod {
    NONE, TOKEN, CREDENTIALS, ADOBE
}
