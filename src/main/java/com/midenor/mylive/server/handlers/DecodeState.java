/*
 * Names two decoding stages as constants, a header stage and a payload stage.
 */
package com.midenor.mylive.server.handlers;

public enum DecodeState {
    STATE_HEADER,
    STATE_PAYLOAD
}
