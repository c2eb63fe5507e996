package com.nordara.utilities.bytes;

import java.util.Arrays;

/**
 * A byte array that grows as bytes are appended to it.
 */
public class InfiniteByteArray {
    private byte[] data;
    private int size = 0;

    public InfiniteByteArray() {
        this(1024);
    }

    public InfiniteByteArray(int initialCapacity) {
        data = new byte[Math.max(initialCapacity, 16)];
    }

    public void put(byte[] bytes) {
        ensureCapacity(size + bytes.length);
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
    }

    public void put(byte value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /**
     * A copy of the bytes appended so far.
     */
    public byte[] getByteArray() {
        return Arrays.copyOf(data, size);
    }

    public void reset() {
        size = 0;
    }

    private void ensureCapacity(int needed) {
        if (needed > data.length) {
            data = Arrays.copyOf(data, Math.max(needed, data.length * 2));
        }
    }
}
