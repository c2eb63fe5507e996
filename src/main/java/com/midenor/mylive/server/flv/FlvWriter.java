/*
 * Declares an empty FLV writer class with no fields or methods.
 */
package com.midenor.mylive.server.flv;

public class FlvWriter {
}
