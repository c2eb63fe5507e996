package com.nordara.sockets.enums;

/**
 * An enum which represents the opcodes for valid data frames.
 */
public enum Opcode
{
    /** Indicates a continuous frame of a fragmented message.*/
    CONTINUOUS,
    /** Indicates a text data frame.*/
    TEXT,
    /** Indicates a binary data frame.*/
    BINARY,
    /** Indicates a ping control frame.*/
    PING,
    /** Indicates a pong control frame.*/
    PONG,
    /** Indicates a close control frame.*/
    CLOSING
}
