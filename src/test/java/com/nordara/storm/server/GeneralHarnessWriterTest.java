/*
 * Runs a GeneralHarnessWriter on its own thread against a harness whose queue holds two one-byte
 * packets. It checks that both packets reach sendPacket, that the thread ends once poll returns
 * null from the drained queue, and that the writer reports not running afterwards.
 */
package com.nordara.storm.server;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.server.threads.GeneralHarnessWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class GeneralHarnessWriterTest {

    @Test
    void sendsWhatIsQueuedAndEnds() throws Exception {
        SocketTestSupport.startPools();
        LinkedBlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>(List.of(ByteBuffer.wrap(new byte[]{1}), ByteBuffer.wrap(new byte[]{2})));
        List<ByteBuffer> sent = new ArrayList<>();
        GeneralHarnessWriter writer = new GeneralHarnessWriter(new IWrapperHarness() {
            public void sendPacket(ByteBuffer packet) {
                sent.add(packet);
            }

            public ByteBuffer getPacketFromQueue() {
                return queue.poll();
            }
        });
        writer.setRunning();
        Thread thread = new Thread(writer);
        thread.start();
        // join waits at most 2 seconds; if the writer kept looping on the empty queue, the thread
        // would still be alive and the next assertion fails with its message.
        thread.join(2000);
        assertFalse(thread.isAlive(), "the writer spins on an empty queue");
        assertFalse(writer.isRunning());
        assertEquals(2, sent.size());
    }
}
