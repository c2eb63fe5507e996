/*
 * Checks that Amf0Codec encodes and decodes a list of AMF0 values without loss, including nulls,
 * booleans, nested objects, ECMA arrays, strict arrays and a very long string. Decoding must keep
 * property order and re-encode to the same bytes, and truncated input or an unhandled marker must
 * raise IllegalArgumentException.
 */
package com.nordara.sockets.protocols.rtmp.amf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class Amf0CodecTest {

    @Test
    void valuesRoundTripWithNestedObjectsAndEcmaArrays() {
        Amf0Object info = new Amf0Object();
        info.addProperty("level", "status");
        info.addProperty("code", "NetConnection.Connect.Success");
        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("version", "3,5,7,7009");
        Amf0Object inner = new Amf0Object();
        inner.addProperty("deep", true);
        data.put("inner", inner);
        info.addProperty("data", data);
        // This strict array holds a null to check that elements survive inside a list, not just at
        // the top level.
        info.addProperty("list", Arrays.asList(1.5, "x", null));
        // The 70000-character string is longer than the 65535 bytes a two-byte AMF0 string length
        // can describe, and the integer 1 has no exact AMF0 type of its own.
        List<Object> values = Arrays.asList("_result", 1, null, info, "x".repeat(70000), false);

        List<Object> decoded = Amf0Codec.decode(ByteBuffer.wrap(Amf0Codec.encode(values)));

        assertEquals(6, decoded.size());
        assertEquals("_result", decoded.get(0));
        // numbers come back as Double, as the wrapper's transaction id cast expects
        assertEquals(1.0, decoded.get(1));
        assertNull(decoded.get(2));
        Amf0Object object = (Amf0Object) decoded.get(3);
        assertEquals("status", ((HashMap<?, ?>) decoded.get(3)).get("level"));
        // Property order is kept as inserted, not reordered the way a plain hash map would do.
        assertEquals(Arrays.asList("level", "code", "data", "list"), List.copyOf(object.keySet()));
        HashMap<?, ?> array = (HashMap<?, ?>) object.get("data");
        // an ECMA array stays an ECMA array, not an object, when sent on
        assertFalse(array instanceof Amf0Object);
        assertEquals("3,5,7,7009", array.get("version"));
        assertEquals(true, ((Amf0Object) array.get("inner")).get("deep"));
        assertEquals(Arrays.asList(1.5, "x", null), object.get("list"));
        assertEquals(70000, ((String) decoded.get(4)).length());
        assertEquals(false, decoded.get(5));
        // Re-encoding the decoded values gives identical bytes, so Integer 1 and Double 1.0 encode
        // alike and no marker type changes on the way through.
        assertArrayEquals(Amf0Codec.encode(values), Amf0Codec.encode(decoded));
    }

    @Test
    void cutOrUnknownDataIsRejected() {
        byte[] bytes = Amf0Codec.encode(Arrays.asList("connect", 1));
        // Cutting 3 bytes ends the input inside the 8 bytes of the trailing number.
        assertThrows(IllegalArgumentException.class, () -> Amf0Codec.decode(ByteBuffer.wrap(Arrays.copyOf(bytes, bytes.length - 3))));
        // A lone byte the codec has no decoding for must be rejected, not skipped.
        assertThrows(IllegalArgumentException.class, () -> Amf0Codec.decode(ByteBuffer.wrap(new byte[]{0x11})));
    }
}
