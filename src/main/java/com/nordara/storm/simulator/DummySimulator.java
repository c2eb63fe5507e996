/*
 * Spawns load-test viewers on a timer started in the constructor. Each tick of the single-thread
 * scheduler starts one DummyPlaybackHarness on a random PUBLISHED stream and passes it this
 * simulator. Two counters track the viewers. spawnedDummies only grows, and spawning ends when it
 * reaches dummyCount. aliveDummies falls as viewers report back through onDummyDeath.
 */
package com.nordara.storm.simulator;

import com.nordara.storm.streaming.applications.CloudOriginApplication;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.DummyPlaybackHarness;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A load test: spawns dummy viewers (DummyPlaybackHarness) on the published streams of a cloud
 * application, one every spawnInterval milliseconds until dummyCount have been started, each
 * watching a random stream for minViewingTime to maxViewingTime seconds. Their traffic is
 * summed on one bandwidth meter.
 */
public class DummySimulator {
    private final Logger logger = LogManager.getLogger(DummySimulator.class);
    private final CloudOriginApplication application;
    private final BandwidthMeter bwMeter = new BandwidthMeter();
    private final AtomicInteger spawnedDummies = new AtomicInteger(0);
    private final AtomicInteger aliveDummies = new AtomicInteger(0);
    private final ScheduledExecutorService spawner;
    private final int dummyCount;
    private final int minViewingTime;
    private final int maxViewingTime;

    public DummySimulator(CloudOriginApplication application, int dummyCount, int spawnInterval, int minViewingTime, int maxViewingTime) {
        this.application = application;
        this.dummyCount = dummyCount;
        this.minViewingTime = minViewingTime;
        // Keeps the bound passed to nextInt above its origin. With min 30 and max 10, both become
        // 30, so every dummy watches for exactly 30 seconds.
        this.maxViewingTime = Math.max(minViewingTime, maxViewingTime);
        this.spawner = Executors.newSingleThreadScheduledExecutor();
        logger.info("Starting " + dummyCount + " dummy viewers on \"" + application.getName() + "\"");
        // The first spawn runs at once, with delay 0. A spawnInterval of zero or less makes
        // scheduleAtFixedRate throw IllegalArgumentException here, in the constructor.
        spawner.scheduleAtFixedRate(this::spawnDummy, 0, spawnInterval, TimeUnit.MILLISECONDS);
    }

    private void spawnDummy() {
        // Checked at the start of a tick, so stopping costs one extra tick after the last spawn.
        // shutdown lets this tick finish and cancels the later periodic runs.
        if (spawnedDummies.get() >= dummyCount) {
            logger.info("All " + dummyCount + " dummy viewers have been started");
            spawner.shutdown();
            return;
        }
        ArrayList<IStreamPipeline> streams = new ArrayList<>();
        for (IStreamPipeline stream : application.getStreamList()) {
            if (stream.getState().equals(PipelineState.PUBLISHED)) {
                streams.add(stream);
            }
        }
        // A tick with no published stream starts nobody and counts nothing, so ticks go on until
        // dummyCount viewers have found live streams.
        if (streams.isEmpty()) {
            return;
        }
        IStreamPipeline stream = streams.get(ThreadLocalRandom.current().nextInt(streams.size()));
        // nextInt's bound is exclusive, hence the +1. With min 30 and max 60, the viewing time can
        // be any whole number from 30 to 60.
        int viewingTime = ThreadLocalRandom.current().nextInt(minViewingTime, maxViewingTime + 1);
        aliveDummies.incrementAndGet();
        new DummyPlaybackHarness(spawnedDummies.incrementAndGet(), this, stream, viewingTime);
    }

    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    public void onDummyDeath(DummyPlaybackHarness dummy) {
        logger.info("Dummy viewer " + dummy.getID() + " has left, " + aliveDummies.decrementAndGet() + " still watching");
    }
}
