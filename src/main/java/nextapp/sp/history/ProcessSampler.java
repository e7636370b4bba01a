/*
 * Turns cumulative system counters into per-interval samples by diffing each reading against the
 * result of the previous call, which the caller passes back in. sampleProcesses() reads
 * per-process CPU seconds and StateTimer durations into ProcessSample maps keyed by pid and name.
 * sampleEntries() reads battery statistics into PowerEntry maps keyed by selector strings.
 * snapshot() reads overall CPU and network counters into a HistoryEntry. The instance keeps only
 * the CPU baselines used by snapshot(), and all three samplers are synchronized on it.
 */
package nextapp.sp.history;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.sp.License;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.battery.BatteryStatsReader;
import nextapp.sp.battery.WakeLockData;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.monitor.StateTimer;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.hardware.NetStats;
import nextapp.sp.hardware.ProcessEntry;

class ProcessSampler {

    /**
     * Overall CPU and scaled time counters from the last snapshot() called with update true; zero
     * means no baseline yet.
     */
    private long lastCpu = 0;
    private long lastUptime = 0;

    private PowerEntry parseEntry(String selector) {
        PowerEntry result = new PowerEntry();
        // An empty selector yields character 0 and falls to the default case.
        char c = selector.length() == 0 ? 0 : selector.charAt(0);

        int flags;
        switch (c) {
            // The '#' and '^' prefixes are removed from the name and select flags 10 and 2; any
            // other selector keeps its text and gets flags 6.
            case '#':
                selector = selector.substring(1);
                flags = 10;
                break;
            case '^':
                selector = selector.substring(1);
                flags = 2;
                break;
            default:
                flags = 6;
                break;
        }

        result.name = selector;
        result.flags = flags;
        return result;
    }

    private void applyPercent(PowerEntry entry, PowerEntry previousEntry, float percent) {
        // Missing stats arrive as -1, which marks the entry with screenUse -1 and no use in this
        // interval.
        if (percent < 0) {
            entry.powerUse = 0;
            entry.screenUse = -1;
            return;
        }

        // screenUse holds the cumulative percent times 1000 and powerUse the growth since the
        // previous entry: 2.5 percent after a previous 2100 gives 2500 and 400. A missing previous
        // entry or a falling value gives 0.
        entry.screenUse = (int) (percent * 1000f);

        if (previousEntry == null || entry.screenUse < previousEntry.screenUse) {
            entry.powerUse = 0;
        } else {
            entry.powerUse = entry.screenUse - previousEntry.screenUse;
        }
    }

    private void applyTimestamp(PowerEntry entry, PowerEntry previousEntry, long timestamp) {
        // Without a previous entry the start time is left as the new PowerEntry had it.
        entry.endTime = timestamp;

        if (previousEntry != null) {
            entry.startTime = previousEntry.endTime;
        }
    }

    private void applyCounts(PowerEntry entry, PowerEntry previousEntry, WakeLockData wakeLockData) {
        int count = wakeLockData.partialCount;
        int time = wakeLockData.partialTime;

        if (count < 0 || time < 0) {
            entry.wakeCount = 0;
            entry.uid = -1;
            entry.wakeTime = 0;
            entry.pid = -1;
        }

        // The cumulative partial wake-lock time and count are kept in the pid and uid fields so
        // the next call can diff them. A count of 12 after a previous 9 gives wakeCount 3, and a
        // missing previous entry or any decrease gives 0.
        entry.pid = time;
        entry.uid = count;

        if (previousEntry == null || entry.uid < previousEntry.uid || entry.pid < previousEntry.pid) {
            entry.wakeCount = 0;
            entry.wakeTime = 0;
        } else {
            entry.wakeCount = entry.uid - previousEntry.uid;
            entry.wakeTime = entry.pid - previousEntry.pid;
        }
    }

    private void applySample(ProcessSample sample, ProcessSample previous, ProcessEntry processEntry, StateTimer.Snapshot stateTimerSnapshot, long timestamp) {
        // cpuTotal is the cumulative CPU reading, or 0 when no process entry exists; without a
        // previous sample, startTime and cpuTime stay 0.
        sample.cpuTotal = processEntry == null ? 0 : processEntry.getCpuSeconds();
        sample.endTime = timestamp;
        if (previous != null) {
            sample.startTime = previous.endTime;
            sample.cpuTime = (int) (sample.cpuTotal - previous.cpuTotal);

            long sampleTime = sample.endTime - sample.startTime;

            // Load is computed only when both the state timer total and the interval exceed 10000
            // ms; otherwise it stays -1.
            if (stateTimerSnapshot != null && stateTimerSnapshot.totalDuration > 10000 && sampleTime > 10000) {
                // The scale is at least 1: a 60000 ms interval with a timer total of 120000 ms
                // gives 2, and a process duration of 15000 ms then gives 2 times 1000 times 15000
                // over 60000, a load of 500.
                float loadScale = Math.max(1.0f, stateTimerSnapshot.totalDuration / (float) sampleTime);
                float load = loadScale * 1000 * stateTimerSnapshot.getDuration(sample.name) / sampleTime;
                sample.load = (int) load;
            }
        }
    }

    synchronized Map<ProcessKey, ProcessSample> sampleProcesses(Context context, Map<ProcessKey, ProcessSample> previous, long timestamp) {
        Map<String, PackageInfo> packages = ArchiveManager.getInstalledPackageMap(context, true);
        List<ProcessEntry> processEntries;
        // Without the APP_PROCESS_DATA feature no processes are listed and an empty map is
        // returned.
        if (License.getStatus(context, License.Feature.APP_PROCESS_DATA).enabled) {
            processEntries = ProcessEntry.listProcesses(context, 3, 0);
        } else {
            processEntries = null;
        }

        Map<ProcessKey, ProcessSample> current = new HashMap<ProcessKey, ProcessSample>();

        StateTimer.Snapshot stateTimerSnapshot = StateTimer.takeSnapshot();

        // Every sample of this call gets the same foreground flag, 1 when the accessibility
        // monitor is running.
        boolean foreground = AccessibilityMonitorService.isRunning();

        if (processEntries != null) {
            for (ProcessEntry processEntry : processEntries) {
                String processName = processEntry.getName();

                ProcessKey processKey = new ProcessKey(processEntry.pid, processName);
                ProcessSample sample = new ProcessSample();

                sample.foreground = foreground ? 1 : 0;
                sample.pid = processEntry.pid;
                sample.name = processName;

                ProcessSample previousSample = previous == null ? null : previous.get(processKey);

                // A process whose name is a key of the installed package map counts as VM_PROCESS,
                // any other as OS_PROCESS.
                sample.type = packages.containsKey(processName) ? ProcessType.VM_PROCESS : ProcessType.OS_PROCESS;
                applySample(sample, previousSample, processEntry, stateTimerSnapshot, timestamp);

                current.put(processKey, sample);
            }
        }

        return current;
    }

    synchronized Map<String, PowerEntry> sampleEntries(Context context, PackageRegistry registry, Map<String, PowerEntry> previous, long timestamp) {
        //
        // Load the battery stats
        //
        boolean canReadProcessStats = License.canReadProcessStats(context);
        BatteryStats stats = null;
        if (canReadProcessStats) {
            try {
                stats = BatteryStats.getInstance(context, 3 * 1000);
            } catch (IOException e) {
                // Treated as unavailable below.
            }
        }

        // When stats are unavailable, because the license check fails, loading throws IOException
        // or no instance is returned, an empty map is returned and nothing is diffed.
        if (stats == null) {
            return Collections.emptyMap();
        }

        Map<String, Float> packageStats = BatteryStatsReader.getLabelTimes(stats);
        Map<String, Float> processStats = BatteryStatsReader.getUidTimes(stats, registry);
        Map<String, WakeLockData> wakeStats = BatteryStatsReader.getWakeLocks(stats, registry);

        Map<String, PowerEntry> current = new HashMap<String, PowerEntry>();

        if (packageStats != null) {
            for (String name : packageStats.keySet()) {
                Float percent = packageStats.get(name);
                // Package entries are keyed as @ plus the label, while name holds the label alone.
                String selector = "@" + name;

                PowerEntry entry = new PowerEntry();
                entry.name = name;
                current.put(selector, entry);

                PowerEntry previousEntry = previous == null ? null : previous.get(selector);

                // A null value is treated like missing data and becomes -1.
                if (percent == null) percent = -1f;

                applyTimestamp(entry, previousEntry, timestamp);
                applyPercent(entry, previousEntry, percent);
            }
        }

        if (processStats != null) {
            for (String selector : processStats.keySet()) {
                PowerEntry previousEntry = previous == null ? null : previous.get(selector);
                // Process selectors are parsed for their prefix into name and flags.
                PowerEntry entry = parseEntry(selector);

                applyTimestamp(entry, previousEntry, timestamp);
                current.put(selector, entry);

                Float percent = processStats.get(selector);
                if (percent == null) percent = -1f;

                applyPercent(entry, previousEntry, percent);
            }
        }

        int totalWakeCount = 0;
        int totalWakeTimes = 0;

        if (wakeStats != null) {
            for (String selector : wakeStats.keySet()) {
                WakeLockData wake = wakeStats.get(selector);
                PowerEntry previousEntry = previous == null ? null : previous.get(selector);

                // A wake-lock selector already seen in the process stats reuses that entry, so one
                // entry carries both percent and wake counts; otherwise a new entry without a
                // percent is created.
                PowerEntry entry = current.get(selector);
                if (entry == null) {
                    entry = parseEntry(selector);

                    applyTimestamp(entry, previousEntry, timestamp);
                    current.put(selector, entry);
                }

                applyCounts(entry, previousEntry, wake);
                // Only the per-interval deltas are summed into the totals below.
                totalWakeCount += entry.wakeCount;
                totalWakeTimes += entry.wakeTime;
            }
        }

        float totalPercentProcess = BatteryStatsReader.getUidTotal(stats);

        // The total_process entry exists only when the uid total is positive, and it carries the
        // summed wake deltas of all selectors.
        if (totalPercentProcess > 0) {
            PowerEntry entry = new PowerEntry();
            entry.name = "total_process";
            entry.flags = 1;
            current.put("total_process", entry);

            PowerEntry previousEntry = previous == null ? null : previous.get("total_process");
            applyTimestamp(entry, previousEntry, timestamp);
            applyPercent(entry, previousEntry, totalPercentProcess);

            entry.wakeTime = totalWakeTimes;
            entry.wakeCount = totalWakeCount;
        }

        float totalPercent = BatteryStatsReader.getTotal(stats);
        // The total entry is also written when only wake activity was seen, with applyPercent
        // handling a zero or negative total.
        if (totalPercent > 0 || totalWakeTimes > 0 || totalWakeCount > 0) {
            PowerEntry entry = new PowerEntry();
            entry.name = "total";
            entry.flags = 1;
            current.put("total", entry);

            PowerEntry previousEntry = previous == null ? null : previous.get("total");

            applyTimestamp(entry, previousEntry, timestamp);
            applyPercent(entry, previousEntry, totalPercent);

            entry.wakeTime = totalWakeTimes;
            entry.wakeCount = totalWakeCount;
        }

        return current;
    }

    synchronized HistoryEntry snapshot(Context context, HistoryEntry previous, boolean update) {
        long now = System.currentTimeMillis();
        // The interval starts at the previous entry's end, so a call without a previous entry
        // yields a zero duration.
        long startTime = previous == null ? now : previous.endTime;
        long duration = now - startTime;

        CpuInfo.update(context, false);
        NetStats.sample();

        long currentCpu = CpuInfo.usageTracker.overallStats.times.totalTime;
        long currentUptime = CpuInfo.usageTracker.overallStats.times.scaledTime;

        int load = 0;
        long deltaUptime = currentUptime - lastUptime;

        // Load needs a baseline from an earlier update call. The elapsed scaled time is raised to
        // at least a tenth of the interval, so with a 120000 ms interval a delta of 5000 becomes
        // 12000, and a CPU delta of 3000 then gives a load of 250.
        if (lastUptime > 0 && deltaUptime > 0) {
            if (deltaUptime < duration / 10) deltaUptime = duration / 10;

            long deltaCpu = currentCpu - lastCpu;

            load = (int) (deltaCpu * 1000 / deltaUptime);
        }

        // Only calls with update true move the baselines, so preview snapshots do not change the
        // next recorded load.
        if (update) {
            lastCpu = currentCpu;
            lastUptime = currentUptime;
        }

        HistoryEntry current = new HistoryEntry(startTime, now);
        current.rxBytes = NetStats.rxBytes;
        current.txBytes = NetStats.txBytes;
        current.cpu = load;

        if (previous != null) {
            // signal and temp hold the received and transmitted byte deltas since the previous
            // entry, truncated to int.
            current.signal = (int) (current.rxBytes - previous.rxBytes);
            current.temp = (int) (current.txBytes - previous.txBytes);
        }

        long t = System.currentTimeMillis();

        return current;
    }

}
