/*
 * Estimates transfer speed in bytes per second from cumulative byte counts stamped in
 * milliseconds. Each add appends an accepted sample and then drops points that are older than the
 * window, measured from the newest point. getCurrentSpeed compares the oldest and newest points
 * that remain. The public add stamps samples with SystemClock.elapsedRealtime.
 */
package fi.selbenix.common.urldownload;

import android.os.SystemClock;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

public class SpeedTracker {
    private List<DataPoint> mDataPoints = new ArrayList<>();
    /**
     * Both durations are in seconds: samples closer than 0.1 s to the last one are ignored, and
     * the window keeps 2 s of history.
     */
    private double mMinimumTimeDelta = 0.1d;
    private double mTimeWindowDuration = 2.0d;
    private static final double TIMESTAMP_TO_SECONDS = 1000.0d;

    public class DataPoint {

        private long byteValue;
        private long timestamp;

        private DataPoint(long l, long value) {
            if (l <= 0) {
                throw new IllegalArgumentException("Timestamp must be positive");
            }
            if (value < 0) {
                throw new IllegalArgumentException("Byte value must be non-negative");
            }
            this.timestamp = l;
            this.byteValue = value;
        }

        public long getByteValue() {
            return this.byteValue;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public DataPoint(long l, long value, int unused) {
            this(l, value);
        }
    }

    public void addCurrentByteCount(long value) {
        addCurrentByteCount(value, SystemClock.elapsedRealtime());
    }

    public double getCurrentSpeed() {
        // Fewer than two points give 0. For example, an oldest point of (1000 ms, 0 bytes) and a
        // newest of (3000 ms, 500000 bytes) give 500000 / 2.0 = 250000 bytes per second.
        if (this.mDataPoints.size() < 2) {
            return 0.0d;
        }
        DataPoint dataPoint = this.mDataPoints.get(0);
        List<DataPoint> list = this.mDataPoints;
        DataPoint dataPoint2 = list.get(list.size() - 1);
        double timestamp = dataPoint2.getTimestamp() - dataPoint.getTimestamp();
        if (timestamp < 0.0d) {
            Log.warn("Suspicious speed duration " + timestamp);
            return 0.0d;
        }
        double byteValue = dataPoint2.getByteValue() - dataPoint.getByteValue();
        if (byteValue < 0.0d) {
            Log.warn("Suspicious byte delta " + byteValue);
            return 0.0d;
        }
        return byteValue / (timestamp / TIMESTAMP_TO_SECONDS);
    }

    public void reset() {
        this.mDataPoints.clear();
    }

    private void addCurrentByteCount(long value, long l) {
        DataPoint dataPoint;
        if (this.mDataPoints.size() > 0) {
            List<DataPoint> list = this.mDataPoints;
            dataPoint = list.get(list.size() - 1);
        } else {
            dataPoint = null;
        }
        // Gaps are measured in seconds. A sample 50 ms after the last one is dropped, and so is
        // any earlier timestamp, because its gap is negative.
        if (dataPoint != null && ((l - dataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS < this.mMinimumTimeDelta)) {
            return;
        }
        if (dataPoint != null && l < dataPoint.getTimestamp()) {
            Log.error("Timestamp wasn't in ascending order");
            return;
        }
        if (dataPoint != null && value < dataPoint.getByteValue()) {
            Log.error("Byte count cannot decrease");
            return;
        }
        this.mDataPoints.add(new DataPoint(l, value, 0));
        // Drop the leading points that fall outside the time window
        ArrayList arrayList = new ArrayList();
        // Scanning stops at the first point inside the window, and the new point has a gap of 0,
        // so it always stays. With points at 1000, 2000 and 3500 ms and a new point at 4100 ms,
        // the first two (3.1 s and 2.1 s old) are removed.
        for (DataPoint dataPoint2 : this.mDataPoints) {
            if ((l - dataPoint2.getTimestamp()) / TIMESTAMP_TO_SECONDS <= this.mTimeWindowDuration) {
                break;
            } else {
                arrayList.add(dataPoint2);
            }
        }
        this.mDataPoints.removeAll(arrayList);
    }

    /**
     * Pruning happens only on add, so a changed window or minimum gap first applies to the next
     * sample. Until then, getCurrentSpeed may use points older than the window.
     */
    public void setMinimumTimeDelta(double delta) {
        this.mMinimumTimeDelta = delta;
    }

    public void setTimeWindowDuration(double duration) {
        this.mTimeWindowDuration = duration;
    }
}
