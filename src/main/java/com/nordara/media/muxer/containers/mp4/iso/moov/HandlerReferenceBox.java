/*
 * Writes an hdlr box whose size depends only on the handler name, because every other field has a
 * fixed width.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * hdlr: the handler type ("soun" or "vide") and a readable, NUL-terminated handler name.
 */
public class HandlerReferenceBox extends FullBox {

    private final String handlerType;
    private final String name;

    public HandlerReferenceBox(String handlerType, String name) {
        super("hdlr", 0, 0);
        this.handlerType = handlerType;
        this.name = name;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(0); // pre_defined
        // The handler type must encode to exactly four ASCII bytes, since nothing pads or
        // truncates it; any other length shifts the reserved bytes and the name.
        out.write(handlerType.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[12]); // reserved
        // The name is UTF-8 and may be empty, in which case only the terminating zero byte
        // follows.
        out.write(name.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }
}
