/*
 * Loads battery history for the last given minutes from HistoryStore, appends the recorder's
 * snapshots, and derives figures from that fixed list. getStats splits samples into charging and
 * discharging by the charging field, weights screen and cpu averages by each sample's time inside
 * the window, and caches the result per minutes value. getCurrentRate measures the change since
 * the start of the newest run of samples whose charging field is at least 500. Both use
 * findSampleIndex to locate the first usable sample in a window.
 */
package nextapp.sp.history;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.sp.AppConstants;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.util.WeightedAverage;

public class UsageAnalyzer {
    private final Map<Integer,Result> cache = new HashMap<>();
    private final List<HistoryEntry> samples;
    private final int sampleWindow;
    public final long endTime;
    public final long startTime;

    public UsageAnalyzer(Context context, int minutes) {
        super();
        // sampleWindow is the static battery level scaled by ten at construction time. It is the
        // reference level in the rate and peak formulas below, compared against sample levels and
        // against 1000.
        sampleWindow = BatteryStatus.batteryLevel * 10;
        HistoryStore entryUtil = new HistoryStore(context);
        endTime = System.currentTimeMillis();
        startTime = endTime - minutes * 60000;

        List<HistoryEntry> entries;
        try {
            entries = entryUtil.getMasterEntries(startTime, endTime);
            List<HistoryEntry> snapshots = MonitorRecorder.getSnapshots();
            entries.addAll(snapshots);
        } catch (RecordException e) {
            // On a query failure the analyzer still works, on an empty list, so findSampleIndex
            // returns -1 and getStats returns null.
            entries = Collections.emptyList();
            Log.e(AppConstants.LOG_TAG, "Error querying database.", e);
        }
        samples = Collections.unmodifiableList(entries);
    }

    private int findSampleIndex(int minutes) {
        // The cutoff is minutes back from endTime; for example, 20 minutes gives endTime minus
        // 1200000 ms. The first sample in list order that ends at or after the cutoff with a
        // non-zero level wins.
        long time = endTime - minutes * 60000;

        int p = 0;
        for (HistoryEntry entry: samples) {
            if (entry.endTime >= time && entry.batteryLevel != 0) {
                return p;
            }
            p++;
        }
        return -1;
    }

    public Snapshot getCurrentRate() {
        long now = System.currentTimeMillis();

        int lastPower = samples.size() - 1;
        // Walks back from the newest sample past every entry with charging at or above 500,
        // stopping at the latest one below 500.
        while (lastPower >= 0) {
            HistoryEntry entry = samples.get(lastPower);
            if (entry.charging < 500) {
                break;
            }
            lastPower--;
        }

        // We need at least one power entry.
        if (lastPower == -1) {
            return null;
        }

        // Stepping forward lands on the first entry of that trailing run. If the newest sample is
        // itself below 500 there is no run, and null is returned.
        lastPower++;
        if (lastPower >= samples.size()) {
            return null;
        }

        // We need the last 20 minutes of data.
        int startIndex = findSampleIndex(20);

        // The rate starts from whichever is later: the run start or the first sample in the last
        // 20 minutes.
        int ratePoint = startIndex == -1 ? lastPower : Math.max(lastPower, startIndex);

        HistoryEntry first = samples.get(ratePoint);

        long startTime = (first.startTime + first.endTime) / 2;
        HistoryEntry last = samples.get(lastPower);
        long duration = now - startTime;

        float rate;
        // With under a minute elapsed, the rate stays zero. Otherwise, for example, sampleWindow
        // 800, a first level of 700 and 1800000 ms elapsed give 100 / 1800000 * 3600000 = 200 per
        // hour.
        if (duration < 60000) {
            rate = 0;
        } else {
            rate = (float) (sampleWindow - first.batteryLevel) / duration * 3600000;
        }

        HistoryEntry rateEntry = samples.get(lastPower);
        Snapshot rateSnapshot = new Snapshot();
        rateSnapshot.timestamp = rateEntry.startTime;
        rateSnapshot.rate = rate;
        rateSnapshot.value = last.batteryLevel;

        return rateSnapshot;
    }
    
    public synchronized Result getStats(int minutes) {
        // A null result is not cached, so windows without samples are recomputed on every call.
        if (cache.containsKey(minutes)) {
            return cache.get(minutes);
        }

        int startIndex = findSampleIndex(minutes);

        // Not enough samples
        if (startIndex == -1) return null;
        
        int sampleCount = samples.size();

        HistoryEntry firstSample = samples.get(startIndex);

        WeightedAverage scrDimAvgCharge = new WeightedAverage();
        WeightedAverage cpuDimAvgCharge = new WeightedAverage();
        WeightedAverage scrDimAvgDischarge = new WeightedAverage();
        WeightedAverage cpuDimAvgDischarge = new WeightedAverage();

        int prevLevel = firstSample.batteryLevel;
        long time = endTime - minutes * 60000;
        long chargeTime = 0;
        long dischargeTime = 0;
        int chargeCount = 0;
        int dischargeCount = 0;
        for (int p = startIndex; p < sampleCount; p++) {
            HistoryEntry entry = samples.get(p);

            // Zero-level samples are skipped and don't update prevLevel, so the next delta is
            // measured from the last non-zero level.
            if (entry.batteryLevel == 0) {
                continue;
            }

            // Each sample's time is clipped to the window, so a sample straddling the cutoff
            // counts only its part after the cutoff.
            long sampleTime = Math.min(endTime, entry.endTime) - Math.max(entry.startTime, time);

            int power = entry.charging;
            int batteryLevel = entry.batteryLevel;
            int delta = batteryLevel - prevLevel;
            // Samples at exactly 500 fall into the discharge totals.
            if (power > 500) {
                // Charging
                chargeTime += sampleTime;
                scrDimAvgCharge.add(entry.screen, sampleTime);
                cpuDimAvgCharge.add(entry.cpu, sampleTime);
                chargeCount += delta;
            } else {
                scrDimAvgDischarge.add(entry.screen, sampleTime);
                cpuDimAvgDischarge.add(entry.cpu, sampleTime);
                // Discharging
                dischargeCount += delta;
                dischargeTime += sampleTime;
            }

            prevLevel = batteryLevel;
        }

        Totals chargeTotal = new Totals();
        chargeTotal.duration = chargeTime;
        chargeTotal.ratio = (float) chargeTime / (minutes * 60000);
        chargeTotal.first = (int) cpuDimAvgCharge.average();
        chargeTotal.lowest = (int) scrDimAvgCharge.average();
        int totalCharge = chargeCount;
        chargeTotal.count = totalCharge;
        if (chargeTime > 0) {
            // count is the summed level change, so rate is change per hour; for example, 50 over
            // 900000 ms gives 200, and with sampleWindow 600 the peak is 3600 * 400 / 200 = 7200.
            chargeTotal.rate = (float) totalCharge * 3600000 / chargeTime;

            if (chargeTotal.rate > 0) {
                chargeTotal.peak = (int) (60 * 60.0F * (1000 - sampleWindow) / chargeTotal.rate);
            }
        }

        Totals dischargeTotal = new Totals();
        dischargeTotal.duration = dischargeTime;
        dischargeTotal.ratio = (float) dischargeTime / (minutes * 60000);
        dischargeTotal.first = (int) cpuDimAvgDischarge.average();
        dischargeTotal.lowest = (int) scrDimAvgDischarge.average();
        int totalDischarge = dischargeCount;
        dischargeTotal.count = totalDischarge;
        if (dischargeTime > 0) {
            dischargeTotal.rate = (float) totalDischarge * 3600000 / dischargeTime;

            if (dischargeTotal.rate < 0) {
                // The peak is set only for a falling level; for example, sampleWindow 600 and rate
                // -100 give 3600 * 600 / 100 = 21600.
                dischargeTotal.peak = -(int) (60 * 60.0F * sampleWindow / dischargeTotal.rate);
            }
        }

        // The charging totals become active and the discharging ones become idle.
        Result result = new Result(chargeTotal, dischargeTotal);

        cache.put(minutes, result);
        return result;
    }

    public static class Result {
        public final Totals active;
        public final Totals idle;

        private Result(Totals active, Totals idle) {
            this.active = active;
            this.idle = idle;
        }
    }

    public static class Totals {
        private long duration;
        private float ratio;
        private int first;
        private int lowest;
        private int count;
        private float rate;
        private int peak;

        public int getCount() {
            return count;
        }

        public float getRatio() {
            return ratio;
        }

        public float getRate() {
            return rate;
        }

        public int getPeak() {
            return peak;
        }

        public int getFirst() {
            return first;
        }

        public int getLowest() {
            return lowest;
        }
    }

    public static class Snapshot {
        private int value;
        private long timestamp;
        private float rate;

        public int getValue() {
            return value;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
