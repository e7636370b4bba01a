/*
 * Builds a ranked list of per-app resource usage over the last given number of minutes from stored
 * history. The constructor reads master screen rows, per-process CPU rows and power rows from
 * HistoryStore. It merges them into one AppUsage per ProcessKey, folding a process into its
 * shared-user key when it has one. It then scores each entry, keeps those at or above the
 * threshold, loads their samples and sorts them. AppUsage is an inner class: it reads the outer
 * window and accessibility state and calls overlapFraction, which walks the outer records and
 * memoizes results in overlapCache.
 */
package nextapp.sp.history;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.sp.AppPreferences;
import nextapp.sp.ApplicationException;
import nextapp.sp.License;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.hardware.ProcessEntry;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.PowerCategory;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.process.ProcessType;
import nextapp.sp.util.Util;

public class AppUsageSummary {
    /**
     * Power categories whose rows are skipped while building usage entries, so they never appear
     * in the result list.
     */
    private static final Set<ProcessKey> IGNORED_STATES;
    public final long endTime;
    private final List<AppUsage> apps;
    private final boolean accessibilityActive;


    /**
     * Memo for overlapFraction keyed by "start-end"; it also stores -1 results, so repeated sample
     * spans are not rescanned.
     */
    private final Map<String, Float> overlapCache = new HashMap<String, Float>();

    private final PackageRegistry source;
    public final long startTime;

    /**
     * Master history rows for the window; overlapFraction reads their screen value and times.
     */
    private final List<HistoryEntry> records;

    static {
        Set<ProcessKey> ignores = new HashSet<ProcessKey>();
        ignores.add(PowerCategory.OVERCOUNTED.key);
        ignores.add(PowerCategory.IDLE.key);

        IGNORED_STATES = Collections.unmodifiableSet(ignores);
    }

    public AppUsageSummary(Context context, PackageRegistry source, int minutes)
            throws ApplicationException {
        // Passing -1 makes the other constructor fall back to the stored analysis threshold.
        this(context, source, minutes, -1);
    }

    public AppUsageSummary(final Context context, final PackageRegistry source, int minutes, int threshold)
            throws ApplicationException {
        this.source = source;

        AppPreferences ap = AppPreferences.from(context);

        // Captured once, so every AppUsage derives its foreground ratio from the same state.
        accessibilityActive = AccessibilityMonitorService.isRunning();

        endTime = System.currentTimeMillis();
        // The window ends now and reaches back the given minutes; e.g. 30 minutes gives a span of
        // 1,800,000 ms.
        startTime = endTime - minutes * 1000 * 60;

        if (threshold == -1) {
            threshold = ap.getAnalysisThreshold();
        }

        // Without app process data no running-process lookup is made, and every process row is
        // counted as not foreground.
        boolean processDataEnabled = License.getFeatureLevel(context, License.ProcessDataScope.APP_PROCESS_DATA).available;

        HistoryStore hs = new HistoryStore(context);

        try {
            records = hs.getMasterEntries(startTime, endTime);
        } catch (RecordException e) {
            throw ApplicationException.forDatabase(e);
        }

        Set<ProcessConsumption> processEntries;
        Set<PowerConsumption> powerEntries;
        try {
            processEntries = hs.getProcessUsage(startTime, endTime);
            powerEntries = hs.getPowerConsumption(startTime, endTime, true, true);
        } catch (RecordException e) {
            throw ApplicationException.forDatabase(e);
        }

        List<ProcessEntry> runningProcesses;
        Map<String, ProcessEntry> runningMap;
        // listProcesses may return null; then the empty map is used, and lookups in it make the
        // foreground test below false.
        if (processDataEnabled &&
                ((runningProcesses = ProcessEntry.listProcesses(context, 3, 1000)) != null)) {
            runningMap = new HashMap<String, ProcessEntry>(runningProcesses.size());
            for (ProcessEntry p : runningProcesses) {
                runningMap.put(p.getName(), p);
            }
        } else {
            runningMap = Collections.emptyMap();
        }

        // Power rows are handled first so that process rows can attach to an entry with the same
        // key; put here means a later power row with an equal key replaces the earlier entry.
        Map<ProcessKey, AppUsage> usageMap = new HashMap<ProcessKey, AppUsage>();
        for (PowerConsumption consumption : powerEntries) {
            ProcessKey identity = consumption.toResourceKey();
            if (AppUsageSummary.IGNORED_STATES.contains(identity)) {
                continue;
            }
            AppUsage usage = new AppUsage(identity);
            usage.applyStats(consumption);
            usageMap.put(usage.key, usage);
        }
        for (ProcessConsumption consumption : processEntries) {
            ProcessKey identity = consumption.toIdentity();
            // Lookup order is the process's own key, then its shared-user key from the registry,
            // creating an entry under the shared key when none exists; a null shared key makes the
            // process an entry of its own.
            AppUsage usage = usageMap.get(identity);
            if (usage == null) {
                ProcessKey sharedMembership = identity.toSharedUserKey(source);
                if (sharedMembership == null) {
                    usage = new AppUsage(identity);
                    usageMap.put(identity, usage);
                } else {
                    usage = usageMap.get(sharedMembership);
                    if (usage == null) {
                        usage = new AppUsage(sharedMembership);
                        usageMap.put(sharedMembership, usage);
                    }
                }
            }
            // Foreground here means the process name was among the processes listed as running
            // during construction.
            boolean foreground = (processDataEnabled && runningMap.get(consumption.name) != null);
            usage.addRecord(consumption, foreground);
        }

        List<AppUsage> apps = new ArrayList<AppUsage>();
        for (AppUsage app : usageMap.values()) {
            // computeRates must run before the threshold test because only it sets score; entries
            // that are not long running keep score 0, so they pass only when the threshold is 0 or
            // less.
            app.computeRates();
            if (app.score >= threshold) {
                try {
                    // Samples are loaded only for kept entries, so dropped apps cost no further
                    // database reads.
                    app.loadUsageEntries(hs);
                } catch (RecordException e) {
                    throw ApplicationException.forDatabase(e);
                }
                apps.add(app);
            }
        }

        // compareTo orders by descending score, so the heaviest users come first.
        Collections.sort(apps);

        this.apps = Collections.unmodifiableList(apps);
    }

    /**
     * Returns the screen-use share of the span, or -1 when the span is under one second or too
     * little qualifying master data overlaps it. Each row with nonzero screen whose
     * Util.overlapRatio with the span is at least .25 adds ratio times row length times screen /
     * 1000. The sum is then divided by the span length. E.g. a 60,000 ms span with one 60,000 ms
     * row at ratio 1 and screen 500 adds 30,000, giving 0.5.
     */
    private float overlapFraction(long start, long end) {
        String identifier = start + "-" + end;
        Float i = overlapCache.get(identifier);
        if (i != null) {
            return i;
        }

        long td = end - start;
        long overlap = 0;
        long denominator = 0;

        // Spans shorter than one second are rejected before any row is scanned.
        if (td < 1000) {
            overlapCache.put(identifier, -1f);
            return -1;
        }

        for (HistoryEntry record : records) {
            if (record.screen == 0) {
                continue;
            }

            // Rows entirely outside the span are skipped before the ratio is computed.
            if (record.endTime < start || record.startTime > end) {
                continue;
            }

            float ro = Util.overlapRatio(start, end,
                    record.startTime, record.endTime);
            if (ro < .25f) {
                continue;
            }

            overlap += (long) (ro * (record.endTime - record.startTime) * record.screen / 1000f);
            denominator += (record.endTime - record.startTime);
        }

        // The denominator only decides whether enough data overlapped; the result divides by the
        // span length td instead.
        if (denominator < 1000) {
            overlapCache.put(identifier, -1f);
            return -1;
        }

        float result = (float) overlap / (float) td;
        overlapCache.put(identifier, result);
        return result;
    }

    public List<AppUsage> getApps() {
        return apps;
    }

    /**
     * Aggregated usage for one ProcessKey: battery use and wake count come from a power row, and
     * CPU time and process names from process rows. computeRates derives the rates and score, and
     * loadUsageEntries derives foreground ratio and coverage. Natural order is by descending
     * score.
     */
    public class AppUsage implements Comparable {
        public final boolean systemProcess;
        public final ProcessKey key;
        private float batteryRate;
        private int batteryUsage = 0;
        private float cpuRate;
        private float eventRate;
        private float foregroundRatio;
        private boolean foregroundOnly = false;
        private boolean longRunning = false;
        private boolean hasState = false;
        private List<String> packageNames = null;
        private float score = 0;
        private int totalTime = 0;
        private List<ProcessSample> usageEntries;
        private float coverage;
        private int wakeCount = 0;

        private AppUsage(ProcessKey key) {
            this.key = key;
            // Power resources and system-UID processes count as system, which keeps them out of
            // isBackgroundOnly.
            systemProcess = key.type == ProcessType.POWER_RESOURCE || key.type == ProcessType.PROCESS_SYSTEM_UID;
        }

        /**
         * Loads per-sample history for the collected process names and derives foregroundRatio and
         * coverage; when no process row was added it returns at once, leaving both at their
         * default 0.
         */
        private void loadUsageEntries(HistoryStore hs)
                throws RecordException {
            if (packageNames == null) {
                return;
            }

            if (packageNames.size() == 1) {
                usageEntries = hs.getProcessEntriesByName(packageNames.get(0), startTime, endTime);
            } else {
                String[] s = new String[packageNames.size()];
                packageNames.toArray(s);
                usageEntries = hs.getProcessEntries(s, startTime, endTime);
            }

            float cpuTimeTotal = 0;
            float cpuTimeForeground = 0;
            long totalPortion = 0;
            long coveredPortion = 0;

            for (ProcessSample entry : usageEntries) {
                // A negative load is clamped to 0.
                int cpu = Math.max(0, entry.load);

                float overlap = overlapFraction(entry.startTime, entry.endTime);

                // Samples for which overlapFraction gives -1 count toward neither ratio.
                if (overlap < 0) {
                    continue;
                }

                // Samples with load under 100 add their CPU time weighted by (1000 - load) / 1000;
                // e.g. load 40 and cpuTime 500 add 480.
                if (cpu < 100) {
                    cpuTimeForeground += (float) (1000 - cpu) * entry.cpuTime / 1000f;
                }

                cpuTimeTotal += entry.cpuTime;

                // Only samples with at least 20 units of CPU time count toward coverage; the
                // covered part is sample length times overlap, capped at the sample length.
                if (entry.cpuTime >= 20) {
                    long td = (entry.endTime - entry.startTime);
                    long covered = Math.min(td, (long) (td * overlap));

                    totalPortion += td;
                    coveredPortion += covered;
                }
            }

            // The ratio is reported only while the accessibility monitor runs; otherwise, or when
            // there is no CPU time, it is -1.
            if (accessibilityActive && cpuTimeTotal > 0) {
                foregroundRatio = cpuTimeForeground / cpuTimeTotal;
            } else {
                foregroundRatio = -1;
            }

            // -1 marks that no sample qualified for coverage.
            if (totalPortion == 0) {
                coverage = -1;
            } else {
                coverage = (float) coveredPortion / (float) totalPortion;
            }
        }

        /**
         * Copies totals from one power row, replacing earlier values; a row spanning more than two
         * minutes marks the entry as long running.
         */
        private void applyStats(PowerConsumption entry) {
            this.batteryUsage = entry.powerUse;
            this.wakeCount = entry.wakeCount;
            this.longRunning |= ((entry.endTime - entry.startTime) > 1000 * 60 * 2);
        }

        /**
         * Records one process row: its name is kept for the later sample lookup and its uid value
         * is added to totalTime. foregroundOnly is set by the first background row and cleared by
         * any foreground row, so it ends true only when no row was foreground.
         */
        private void addRecord(ProcessConsumption entry, boolean foreground) {
            if (packageNames == null) {
                packageNames = new ArrayList<String>();
            }
            if (foreground) {
                this.foregroundOnly = false;
                hasState = true;
            } else if (!hasState) {
                this.foregroundOnly = true;
                hasState = true;
            }
            this.longRunning |= ((entry.endTime - entry.startTime) > 1000 * 60 * 2);
            packageNames.add(entry.name);
            this.totalTime += entry.uid;
        }

        /**
         * Resets the rates and score, which stay 0 unless some row spanned over two minutes. time
         * is the window length in seconds; the CPU rate spreads totalTime over the CPU count,
         * battery use and wakes are weighted by .5 and .25, and the score is the sum. E.g. a 600 s
         * window with battery use 1200 and 60 wakes gives rates of 1.0 and 0.025.
         */
        private void computeRates() {
            score = 0;
            eventRate = 0;
            cpuRate = 0;
            batteryRate = 0;

            if (!this.longRunning) {
                return;
            }

            float time = (AppUsageSummary.this.endTime - AppUsageSummary.this.startTime) / 1000;
            cpuRate = totalTime * 1000f / CpuInfo.cpuCount / time;
            batteryRate = batteryUsage * .5f / time;
            eventRate = wakeCount * .25f / time;
            score = cpuRate + batteryRate + eventRate;
        }

        public float getForegroundRatio() {
            return foregroundRatio;
        }

        /**
         * A higher score sorts first; ties fall back to the package name and then to the
         * difference of the keys' hash codes.
         */
        public int compareUsage(AppUsage another) {
            if (this == another) {
                return 0;
            }

            if (this.score != another.score) {
                return another.score > this.score ? 1 : -1;
            }

            int result = this.key.packageName.compareTo(another.key.packageName);
            if (result != 0) {
                return result;
            }

            return this.key.hashCode() - another.key.hashCode();
        }

        /**
         * Returns a sample series over the summary window for the collected process names, or null
         * when no process row was added.
         */
        public ProcessSampleSeries getUsageDetails(Context context, int resolution) {
            if (packageNames == null) {
                return null;
            }

            if (packageNames.size() == 1) {
                return ProcessSampleSeries.forProcessName(context, packageNames.get(0), startTime, endTime, resolution, false);
            } else {
                String[] packageNames = new String[this.packageNames.size()];
                this.packageNames.toArray(packageNames);
                return ProcessSampleSeries.forProcessNames(context, packageNames, startTime, endTime, resolution, false);
            }
        }

        public float getCoverage() {
            return coverage;
        }

        /**
         * Only the four listed key types have a histogram; any other type returns null.
         */
        public SampleHistogram getProcessDetails(Context context, int resolution) {
            switch (key.type) {
                case PROCESS_APP:
                case PROCESS_SHARED_USER_ID:
                case PROCESS_SYSTEM_UID:
                case POWER_RESOURCE:
                    return new SampleHistogram(context, key.packageName, startTime, endTime, resolution);
                default:
                    return null;
            }
        }

        public float getScore() {
            return score;
        }

        @Override
        public int compareTo(Object o) {
            return compareUsage((AppUsage) o);
        }

        public float getCpuRate() {
            return cpuRate;
        }

        public float getWakeRate() {
            return eventRate;
        }

        public float getBatteryRate() {
            return batteryRate;
        }

        /**
         * True for a non-system entry that had at least one process row and no foreground row.
         */
        public boolean isBackgroundOnly() {
            return !systemProcess && hasState && foregroundOnly;
        }
    }
}
