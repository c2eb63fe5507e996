package com.nordara.media.muxer.containers.mp4.iso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An ISO base media file format box: a 32-bit big-endian size that counts the whole box, its
 * four-character type, then the body a subclass writes.
 */
public abstract class Box {

    private final String type;

    protected Box(String type) {
        this.type = type;
    }

    public byte[] build() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            writeBody(new DataOutputStream(body));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }

        ByteBuffer box = ByteBuffer.allocate(8 + body.size());
        box.putInt(8 + body.size());
        box.put(type.getBytes(StandardCharsets.US_ASCII));
        box.put(body.toByteArray());
        return box.array();
    }

    protected abstract void writeBody(DataOutputStream out) throws IOException;
}
