/*
 * Checks three string helpers: MD5 digests returned as Base64, query parsing that keeps Base64
 * characters such as +, / and = in values and separates the base from the query, and splitting of
 * rtmp URLs into named parts with a default port.
 */
package com.nordara.utilities;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.utilities.RTMPURLStripper;
import com.nordara.utilities.strings.MD5Utilities;
import com.nordara.utilities.strings.QueryParser;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void md5IsBase64OfTheDigest() throws Exception {
        // MD5("abc") = 900150983cd24fb0d6963f7d28e17f72
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", MD5Utilities.MD5ToString("abc"));
    }

    @Test
    void queryParserKeepsBase64ValuesAndSplitsTheBase() {
        // The value keeps its trailing == and its +, unlike the router's query decoding, which
        // turns + into a space.
        HashMap<String, String> app = QueryParser.parseQuery("live?authmod=adobe&user=test&response=a+b/c==");
        assertEquals("adobe", app.get("authmod"));
        assertEquals("a+b/c==", app.get("response"));
        assertEquals("live", QueryParser.extractBase("live?authmod=adobe"));
        assertEquals("live", QueryParser.extractBase("live"));
        assertTrue(QueryParser.parseQuery("live").isEmpty());

        // the push harness hands over the text from one character before "?reason"
        HashMap<String, String> reject = QueryParser.parseQuery(" ?reason=needauth&user=u&salt=s+1=&challenge=c&opaque=o");
        assertEquals("needauth", reject.get("reason"));
        assertEquals("s+1=", reject.get("salt"));
        assertEquals("o", reject.get("opaque"));
    }

    @Test
    void rtmpUrlStripperSplitsHostPortApplicationAndStream() {
        HashMap<String, String> parts = RTMPURLStripper.strip("rtmp://media.example:1936/live/cam1?key=1");
        assertEquals("rtmp", parts.get("protocol"));
        assertEquals("media.example", parts.get("hostname"));
        assertEquals("1936", parts.get("port"));
        assertEquals("live", parts.get("applicationName"));
        // streamName keeps everything after the application, query included.
        assertEquals("cam1?key=1", parts.get("streamName"));
        // With no port in the URL, 1935 is filled in, as a string.
        assertEquals("1935", RTMPURLStripper.strip("rtmp://media.example/live/cam1").get("port"));
    }
}
