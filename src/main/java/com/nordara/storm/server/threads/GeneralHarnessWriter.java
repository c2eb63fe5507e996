package com.nordara.storm.server.threads;

import com.nordara.storm.server.IWrapperHarness;
import com.nordara.storm.server.ThreadPoolManager;

import java.nio.ByteBuffer;

/**
 * Drains the harness packet queue on a worker thread. setRunning() must be called before run(),
 * otherwise the loop body never executes.
 */
public final class GeneralHarnessWriter implements Runnable {
    public GeneralHarnessWriter(IWrapperHarness WrapperHarness) {
        harness = WrapperHarness;
    }

    private IWrapperHarness harness;
    private volatile boolean isDeleted = false;
    private volatile boolean isRunning = false;
    private volatile boolean shouldStop = false;

    public void run() {
        ThreadPoolManager.getWorkerThreads().increment();

        boolean mediaBufferEmpty = false;
        shouldStop = false;

        try // Main while loop
        {
            // Each pass empties the whole queue. The loop ends after a pass that finds the queue
            // empty, when isRunning or shouldStop is cleared, or when sending throws.
            while (isRunning && !shouldStop) // Check if we should send
                                             // packet(s)
            {

                ByteBuffer frame = harness.getPacketFromQueue();
                if (frame != null) {

                    while (frame != null) {
                        // Send this frame
                        harness.sendPacket(frame);

                        frame = harness.getPacketFromQueue(); // Get next frame
                    }
                } else {
                    mediaBufferEmpty = true;
                }

                if (mediaBufferEmpty) {
                    shouldStop = true; // stop sending because no more frames
                                       // are in buffer
                }

            } // END OF WHILE !shouldStop
        }
        catch (Exception e) {
            ThreadPoolManager.getLogger().error("HarnessWriter Exception: ", e);
        }
        finally {
            // Cleared on every exit, so setRunning() is needed again before this writer is reused.
            isRunning = false;

            ThreadPoolManager.getWorkerThreads().decrement();

        }

        // shutdown() only marks the writer; the harness reference is dropped here, after the loop
        // has finished.
        if (isDeleted)
            delete();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning() {
        isRunning = true;
    }

    public void shutdown() {
        this.isDeleted = true;
    }

    public void delete() {
        harness = null;
    }

}
