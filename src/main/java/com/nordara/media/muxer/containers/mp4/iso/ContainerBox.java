/*
 * Concatenates each child's built bytes as this box's body, so the size that Box.build writes
 * counts every descendant.
 */
package com.nordara.media.muxer.containers.mp4.iso;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A box whose body is only its child boxes, in the order given.
 */
public abstract class ContainerBox extends Box {

    private final List<Box> children;

    protected ContainerBox(String type, Box... children) {
        this(type, Arrays.asList(children));
    }

    protected ContainerBox(String type, List<? extends Box> children) {
        super(type);
        // List.copyOf fixes the children at construction, so later changes to the caller's list
        // have no effect; a null child throws here.
        this.children = List.copyOf(children);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        for (Box child : children) {
            out.write(child.build());
        }
    }
}
