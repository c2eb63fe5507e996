package com.nordara.storm.analytics.health;

import java.util.ArrayDeque;

/**
 * The time ranges a stream's packets have covered. A packet that starts where the last range
 * ends (within MAX_GAP milliseconds) extends it; any other starts a new range, so each range
 * boundary marks a hole or a jump in the timeline. Only the newest MAX_RINGS ranges are kept.
 */
public class TimeChain {
    public static final int MAX_GAP = 100;
    public static final int MAX_RINGS = 100;

    private final ArrayDeque<TimeRing> rings = new ArrayDeque<>();

    private static class TimeRing {
        private final int start;
        private int end;
        private int packetCount = 1;
        private long totalDuration;

        private TimeRing(int start, int end, int duration) {
            this.start = start;
            this.end = end;
            this.totalDuration = duration;
        }
    }

    public synchronized void addTimeRing(int start, int end, int duration) {
        TimeRing last = rings.peekLast();
        if (last != null && Math.abs(start - last.end) <= MAX_GAP && end >= last.end) {
            last.end = end;
            last.packetCount++;
            last.totalDuration += duration;
            return;
        }
        if (rings.size() == MAX_RINGS) {
            rings.removeFirst();
        }
        rings.addLast(new TimeRing(start, end, duration));
    }

    /**
     * The ranges as an HTML table: start, end and length in milliseconds, packets, their summed
     * duration, and the gap to the range before.
     */
    public synchronized String print() {
        StringBuilder output = new StringBuilder("<table><tr><th>#</th><th>Start</th><th>End</th><th>Length</th><th>Packets</th><th>Duration</th><th>Gap</th></tr>");
        TimeRing previous = null;
        int index = 0;
        for (TimeRing ring : rings) {
            output.append("<tr><td>").append(++index)
                    .append("</td><td>").append(ring.start)
                    .append("</td><td>").append(ring.end)
                    .append("</td><td>").append(ring.end - ring.start)
                    .append("</td><td>").append(ring.packetCount)
                    .append("</td><td>").append(ring.totalDuration)
                    .append("</td><td>").append(previous == null ? "-" : String.valueOf(ring.start - previous.end))
                    .append("</td></tr>");
            previous = ring;
        }
        return output.append("</table>").toString();
    }
}
