/*
 * Builds a ranked list of SnapshotEntry values for one time range, picking one of five builders by
 * mode, and exposes arrays of labels and samples taken from the entries. Each builder reads the
 * HistoryStore or a PeriodSummary, keeps at most limit entries, and adds what does not fit to the
 * public totals. Builders set only the key and one figure per entry; the sample fields and
 * colorIndex are filled in afterwards by the holder of the snapshot. equals compares only limit
 * and the ordered keys, so it shows whether a new snapshot would list the same rows.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nextapp.sp.ApplicationException;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.history.PeriodSummary;
import nextapp.sp.history.PowerConsumption;
import nextapp.sp.history.ProcessConsumption;
import nextapp.sp.history.ProcessId;
import nextapp.sp.history.ProcessSampleSeries;
import nextapp.sp.history.ProcessType;
import nextapp.sp.history.RecordException;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.util.LongRange;

public class ProcessSnapshot {

    public static class SnapshotEntry {
        public final ProcessKey key;
        public long amount;
        public float percent;
        /**
         * Package-private and left null by every builder; the code that receives the snapshot
         * assigns these two fields.
         */
        SampleHistogram categorySample;
        ProcessSampleSeries processSample;
        /**
         * Only the power builders set these: count holds powerUse and hidden holds wakeCount.
         */
        public int count;
        public int hidden;
        public int colorIndex;

        private SnapshotEntry(ProcessKey key) {
            this.key = key;
        }
    }

    /**
     * These packages are left out of the non-background process list even when the registry
     * reports them as system packages.
     */
    private static final Set<String> SYSTEM_PACKAGES;

    private final Context context;
    private final HistoryStore historyStore;
    private final LongRange range;
    private final PackageRegistry packageRegistry;
    private final int limit;

    public final List<SnapshotEntry> entries;
    /**
     * totalCount and totalHidden sum powerUse and wakeCount over power consumptions past the
     * limit. otherValue is summary active time not covered by the listed entries, and total is the
     * CPU percentage set by computeTotal.
     */
    public int totalCount = 0;
    public int totalHidden = 0;
    public long otherValue = 0;
    public float total = 0f;

    static {
        Set<String> systemPackages = new HashSet<String>();
        systemPackages.add("com.android.systemui");
        SYSTEM_PACKAGES = Collections.unmodifiableSet(systemPackages);
    }

    /**
     * Modes are single bit values. 2 and 4 list processes, and 4 turns off the package filter. 8
     * is the period summary; 16 and 32 are power consumption without and with wakelocks; 1 is the
     * mixed timeline. Any other value, including a combination of bits, throws.
     */
    ProcessSnapshot(Context context, HistoryStore historyStore, PackageRegistry packageRegistry, LongRange range, int mode, int limit) throws ApplicationException {
        this.context = context;
        this.historyStore = historyStore;
        this.packageRegistry = packageRegistry;
        this.range = range;
        this.limit = limit;

        List<SnapshotEntry> entries;
        switch (mode) {
        case 2:
        case 4:
            entries = buildProcessEntries(mode == 4);
            break;
        case 8:
            entries = buildSummaryEntries();
            break;
        case 16:
            entries = buildPowerEntries(false);
            break;
        case 32:
            entries = buildPowerEntries(true);
            break;
        case 1:
            entries = buildTimelineEntries();
            break;
        default:
            throw ApplicationException.forInternal(null);
        }
        // The list is unmodifiable, but the entries inside it can still be changed, which later
        // assignment of samples and colors depends on.
        this.entries = Collections.unmodifiableList(entries);
    }

    private List<SnapshotEntry> buildProcessEntries(boolean background) throws ApplicationException {
        List<SnapshotEntry> entries = new ArrayList<SnapshotEntry>(limit);
        Set<ProcessConsumption> consumptions;
        try {
            consumptions = historyStore.getProcessUsage(range.start, range.end);
        } catch (RecordException ex) {
            throw ApplicationException.forDatabase(ex);
        }
        int hidden = 0;
        for (ProcessConsumption consumption : consumptions) {
            // After limit entries are kept, each remaining consumption adds its uid to hidden.
            // Consumptions skipped by the filter neither take a slot nor count toward hidden.
            if (entries.size() < limit) {
                String packageName = consumption.name;

                // Without background, only packages that the registry marks as system and that are
                // not in SYSTEM_PACKAGES are listed.
                if (!background && (!packageRegistry.isSystemPackage(packageName) || SYSTEM_PACKAGES.contains(packageName))) {
                    continue;
                }

                SnapshotEntry entry = new SnapshotEntry(consumption.toIdentity());
                entry.percent = consumption.percent;
                entries.add(entry);
            } else {
                hidden += consumption.uid;
            }
        }
        computeTotal(hidden);
        return entries;
    }

    private void computeTotal(int hidden) {
        // hidden is divided by the CPU count and by the range length in whole seconds: hidden 4000
        // on 4 CPUs over 10000 ms gives 4000 * 100 / 4 / 10 = 10000. For a range under one second
        // the divisor is 0, so the float result is infinite, or NaN when hidden is 0.
        total = hidden * 100f / CpuInfo.cpuCount / (range.length() / 1000L);
    }

    private List<SnapshotEntry> buildPowerEntries(boolean wakelocks) throws ApplicationException {
        List<SnapshotEntry> entries = new ArrayList<SnapshotEntry>(limit);
        Set<PowerConsumption> consumptions;
        try {
            if (wakelocks) {
                consumptions = historyStore.getPowerConsumption(range.start, range.end, false, true);
            } else {
                consumptions = historyStore.getPowerConsumption(range.start, range.end, true, false);
            }
        } catch (RecordException ex) {
            throw ApplicationException.forDatabase(ex);
        }

        for (PowerConsumption consumption : consumptions) {
            if (entries.size() < limit) {
                // The countable check runs only while slots remain. Once the list is full, every
                // further consumption goes into the totals without that check.
                if (!BatteryStats.isCountable(consumption.name)) {
                    continue;
                }
                ProcessKey key = consumption.toResourceKey();
                SnapshotEntry entry = new SnapshotEntry(key);
                entry.count = consumption.powerUse;
                entry.hidden = consumption.wakeCount;
                entries.add(entry);
            } else {
                totalCount += consumption.powerUse;
                totalHidden += consumption.wakeCount;
            }
        }
        return entries;
    }

    /**
     * Interleaves summary and usage entries by rank, adding summary entry i and then usage entry i
     * in each round and skipping keys already present. Until a VM process has been added, the
     * other entries stop at limit - 1, which keeps one slot free for a VM process. After one is
     * added, that reserved slot is released.
     */
    private List<SnapshotEntry> buildTimelineEntries() throws ApplicationException {
        Set<ProcessKey> keys = new HashSet<ProcessKey>();
        List<SnapshotEntry> window = new ArrayList<SnapshotEntry>(limit);

        List<ProcessConsumption> usage;
        PeriodSummary summary;
        try {
            // The usage set is copied into a list so entries can be read by index.
            usage = new ArrayList<ProcessConsumption>(historyStore.getProcessUsage(range.start, range.end));
        } catch (RecordException ex) {
            throw ApplicationException.forDatabase(ex);
        }
        summary = new PeriodSummary(context, range.start, range.end);

        int summaryIndex = summary.entries.size();
        int usageIndex = usage.size();
        boolean vmProcessesAdded = false;
        int usageAdded = 0;

        for (int i = 0, s = Math.max(summaryIndex, usageIndex); i < s; ++i) {
            if (i < summaryIndex && (vmProcessesAdded || window.size() < limit - 1)) {
                ProcessId ps = summary.entries.get(i);
                ProcessKey key = ps.toProcessSpec();
                if (!keys.contains(key)) {
                    SnapshotEntry entry = new SnapshotEntry(key);
                    entry.amount = ps.uid;
                    window.add(entry);
                    keys.add(key);
                }
            }
            // The size is checked after each half of a round, so the window never grows past
            // limit; with limit 0 the loop ends in the first round with no entries.
            if (window.size() >= limit) {
                break;
            }
            if (i < usageIndex) {
                ProcessConsumption pc = usage.get(i);
                ProcessKey key = pc.toIdentity();

                if (!keys.contains(key)) {
                    if (pc.type == ProcessType.VM_PROCESS) {
                        vmProcessesAdded = true;
                        SnapshotEntry entry = new SnapshotEntry(key);
                        entry.percent = pc.percent;
                        window.add(entry);
                        usageAdded++;
                        keys.add(key);
                    } else if (vmProcessesAdded || window.size() < limit - 1) {
                        SnapshotEntry entry = new SnapshotEntry(key);
                        entry.percent = pc.percent;
                        window.add(entry);
                        usageAdded++;
                        keys.add(key);
                    }
                }
            }
            if (window.size() >= limit) {
                break;
            }
        }

        int hidden = 0;
        // Sums uid over usage entries from index usageAdded to the end: with 3 usage entries added
        // out of 10, entries 3 through 9 are summed.
        for (int i = usageAdded, s = usage.size(); i < s; ++i) {
            ProcessConsumption pc = usage.get(i);
            hidden += pc.uid;
        }
        computeTotal(hidden);
        return window;
    }

    private List<SnapshotEntry> buildSummaryEntries() throws ApplicationException {
        List<SnapshotEntry> entries = new ArrayList<SnapshotEntry>(limit);
        PeriodSummary summary = new PeriodSummary(context, range.start, range.end);
        float totalProcess = 0;
        for (ProcessId ps : summary.entries) {
            if (entries.size() >= limit) {
                break;
            }
            SnapshotEntry entry = new SnapshotEntry(ps.toProcessSpec());
            entry.amount = ps.uid;
            entries.add(entry);
            // Each listed entry claims its weight's share of totalTime, and otherValue is what is
            // left of activeTime. With totalTime 1000, weights 0.5 and 0.2, and activeTime 900,
            // otherValue is 900 - 700 = 200; the long cast drops any fraction.
            totalProcess += summary.totalTime * ps.weight;
        }
        otherValue = (long) (summary.activeTime - totalProcess);
        return entries;
    }

    public SampleHistogram[] getCategorySamples() {
        // These arrays are sized to limit rather than to the entry count, so trailing slots are
        // null when fewer entries exist.
        SampleHistogram[] samples = new SampleHistogram[limit];

        int count = Math.min(entries.size(), limit);
        for (int i = 0; i < count; ++i) {
            samples[i] = entries.get(i).categorySample;
        }
        return samples;
    }

    public ProcessSampleSeries[] getUsageSamples() {
        ProcessSampleSeries[] samples = new ProcessSampleSeries[limit];

        int count = Math.min(entries.size(), limit);
        for (int i = 0; i < count; ++i) {
            samples[i] = entries.get(i).processSample;
        }
        return samples;
    }

    public String[] getLabels() {
        // Labels are each key's packageName, in the same order as the sample arrays.
        String[] labels = new String[limit];
        int count = Math.min(entries.size(), limit);
        for (int i = 0; i < count; ++i) {
            labels[i] = entries.get(i).key.packageName;
        }
        return labels;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof ProcessSnapshot)) {
            return false;
        }

        ProcessSnapshot other = (ProcessSnapshot) object;

        int len = entries.size();
        // Amounts, percents and counts are ignored, so a snapshot with the same rows but new
        // figures counts as equal.
        if (limit != other.limit) {
            return false;
        } else if (len != other.entries.size()) {
            return false;
        }

        for (int i = 0; i < len; ++i) {
            if (!entries.get(i).key.equals(other.entries.get(i).key)) {
                return false;
            }
        }

        return true;
    }
}
