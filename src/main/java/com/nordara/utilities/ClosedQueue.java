package com.nordara.utilities;

import java.util.ArrayDeque;

/**
 * Keeps the last N samples; older ones drop out as new ones are added.
 */
public class ClosedQueue {
    private final int capacity;
    private final ArrayDeque<Double> samples;

    public ClosedQueue(int capacity) {
        this.capacity = capacity;
        this.samples = new ArrayDeque<>(capacity);
    }

    public synchronized void add(double value) {
        if (samples.size() == capacity) {
            samples.removeFirst();
        }
        samples.addLast(value);
    }

    /**
     * Mean of the kept samples, 0 while there are none.
     */
    public synchronized double getMean() {
        if (samples.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (double sample : samples) {
            sum += sample;
        }
        return sum / samples.size();
    }
}
