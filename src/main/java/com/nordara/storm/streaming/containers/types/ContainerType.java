package com.nordara.storm.streaming.containers.types;

/**
 * Container format a packet's payload is framed in.
 */
public enum ContainerType {
    FLV
}
