/*
 * Records periodic system history. Each record() builds a HistoryEntry with CPU load, CPU
 * frequency, network byte deltas and time-weighted screen, battery and charging averages. Some
 * calls also take per-process and battery-stat samples, and everything is buffered in static lists
 * shared by all instances. Event callbacks feed the averages and call scheduleRecord(), which
 * starts a TaskThread unless a record ran within the last 120000 ms; that thread holds the class
 * lock and a partial wake lock while record() runs. Buffers reach HistoryStore through
 * flushRecords(), called from record() or by readers such as ProcessSampleSeries before they
 * query.
 */
package nextapp.sp.history;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nextapp.sp.R;
import nextapp.sp.AppConstants;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.hardware.CpuFrequencyMonitor;
import nextapp.sp.hardware.CpuLoad;
import nextapp.sp.hardware.WifiSignalTracker;
import nextapp.sp.task.TaskThread;

public class MonitorRecorder {
    /**
     * Master snapshots waiting to be written; record() adds one on every call and flushes at four,
     * so after record() returns no more than three remain.
     */
    private static final List<HistoryEntry> pendingSnapshots = new ArrayList<HistoryEntry>();
    /**
     * Process and power maps are added only on the record() calls that pass the store test, so
     * these two lists can be shorter than pendingSnapshots.
     */
    private static final List<Map<ProcessKey, ProcessSample>> pendingProcessSamples = new ArrayList<Map<ProcessKey, ProcessSample>>();
    private static final List<Map<String, PowerEntry>> pendingEntries = new ArrayList<Map<String, PowerEntry>>();
    private static final ProcessSampler processSampler = new ProcessSampler();

    private static long lastRecordTime;
    private static long lastStoreTime;

    private static boolean screenOn = true;

    /**
     * Previous committed snapshot; its end time becomes the next snapshot's start time and its
     * byte counters are the base for the next deltas.
     */
    private static HistoryEntry lastSnapshot;

    /**
     * Previous maps passed back to ProcessSampler so each new sample is stored as a difference
     * from the last stored one.
     */
    private static Map<ProcessKey, ProcessSample> lastProcessSamples;
    private static Map<String, PowerEntry> lastEntries;

    /**
     * Each average covers the time since the last record(); on/off states are fed as 1000 or 0, so
     * an average of 250 means on for a quarter of the interval.
     */
    private static final TimeWeightedAverage screenOnAverage = new TimeWeightedAverage();
    private static final TimeWeightedAverage rateAverage = new TimeWeightedAverage();
    private static final TimeWeightedAverage activeAverage = new TimeWeightedAverage();
    private static final TimeWeightedAverage loadAverage = new TimeWeightedAverage();

    private static final CpuFrequencyMonitor cpuFrequencyMonitor = new CpuFrequencyMonitor(false);

    static {
        // Takes a first frequency sample when the class loads, before any record() runs.
        cpuFrequencyMonitor.sample();
    }

    private static int throttle = -1;

    private final Context context;
    private final PowerManager powerManager;
    private final TelephonyManager telephonyManager;
    private final WifiManager wifiManager;
    private final PowerManager.WakeLock wakeLock;
    private final String taskDescription;

    public MonitorRecorder(Context context) {
        this.context = context;
        this.taskDescription = context.getString(R.string.task_description_monitor_record);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running during record() while the screen is off.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nextapp.sp.RecorderWL");

        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Returns a copy taken under the class lock, so the caller can iterate it while record() keeps
     * adding entries.
     */
    static synchronized List<HistoryEntry> getSnapshots() {
        List<HistoryEntry> result = new ArrayList<HistoryEntry>(pendingSnapshots);
        return result;
    }

    static HistoryEntry takeSnapshot(Context context) {
        synchronized (MonitorRecorder.class) {
            // Passing false leaves the sampler's CPU baselines untouched, so this preview does not
            // shift the load of the next real record; the result is not queued.
            HistoryEntry current = processSampler.snapshot(context, lastSnapshot, false);
            current.batteryLevel = (int) rateAverage.average();
            current.charging = (int) activeAverage.average();
            current.screen = (int) screenOnAverage.average();

            return current;
        }
    }

    public static void setThrottle(int throttle) {
        MonitorRecorder.throttle = throttle;
    }

    public static void flushRecords(Context context) {
        synchronized (MonitorRecorder.class) {
            // With nothing pending the method returns early, which also skips the foreground
            // tracker flush.
            if (pendingSnapshots.size() == 0) return;

            HistoryStore historyStore = new HistoryStore(context);
            try {
                long t = System.currentTimeMillis();

                // Snapshots, then process samples, then power entries are written in that order; a
                // RecordException stops the remaining writes.
                for (HistoryEntry entry : pendingSnapshots) {
                    historyStore.saveMasterEntry(entry);
                }

                for (Map<ProcessKey, ProcessSample> samples : pendingProcessSamples) {
                    historyStore.saveProcessEntries(samples);
                }

                for (Map<String, PowerEntry> entries : pendingEntries) {
                    historyStore.savePowerEntries(entries);
                }
            } catch (RecordException e) {
                Log.e(AppConstants.LOG_TAG, "Failed to write monitor records to database.", e);
            }

            // The lists are cleared even after a failed write, so records from a failed flush are
            // dropped rather than retried.
            pendingSnapshots.clear();
            pendingProcessSamples.clear();
            pendingEntries.clear();
            ForegroundTracker.flushRecords(context);
        }
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    private void checkThrottle() {
        if (throttle < 0) {
        }
    }

    /**
     * Runs on a TaskThread while holding the class lock and the wake lock, see scheduleRecord().
     */
    private void record() {
        long now = System.currentTimeMillis();

        PackageRegistry registry = new PackageRegistry(context);

        WifiSignalTracker.recordSample(wifiManager);

        // Screen state
        screenOn = powerManager.isScreenOn();
        // Updating here closes the running interval at the current time before the average is
        // read.
        screenOnAverage.update(screenOn ? 1000 : 0);

        cpuFrequencyMonitor.sample();
        CpuLoad.sample();

        HistoryEntry snapshot = processSampler.snapshot(context, lastSnapshot, true);

        // minLevel stores the load average fed by onLoadChanged(), maxLevel the recent Wi-Fi RSSI,
        // and the three averages are truncated to int.
        snapshot.minLevel = Math.round(loadAverage.average());
        snapshot.maxLevel = WifiSignalTracker.getRecentRssi(0);
        snapshot.batteryLevel = (int) rateAverage.average();
        snapshot.charging = (int) activeAverage.average();
        snapshot.screen = (int) screenOnAverage.average();
        // A frequency reading of 1512000 is stored as 1512; a five-minute load average of 1.25 is
        // stored as 1250.
        snapshot.cpuMhz = cpuFrequencyMonitor.getFrequency() / 1000;
        snapshot.load = (int) (CpuLoad.loadAverage5 * 1000);

        Log.d(AppConstants.LOG_TAG, "STORING CPU FREQ AS: " + snapshot.cpuMhz + ", LOAD AS: " + snapshot.load);

        pendingSnapshots.add(snapshot);
        lastSnapshot = snapshot;
        lastRecordTime = now;
        // Process and battery samples are taken only when the snapshot's load exceeds 100 on the
        // 1000 scale used by ProcessSampler.snapshot() or more than 300000 ms passed since the
        // last stored sample; cpu 40 two minutes after the last store records only the snapshot.
        boolean record = snapshot.cpu > 100 || now - lastStoreTime > 5 * 60 * 1000;

        if (record) {
            Map<ProcessKey, ProcessSample> currentProcessSamples = processSampler.sampleProcesses(context, lastProcessSamples, now);
            Map<String, PowerEntry> currentEntries = processSampler.sampleEntries(context, registry, lastEntries, now);

            pendingProcessSamples.add(currentProcessSamples);
            lastProcessSamples = currentProcessSamples;

            pendingEntries.add(currentEntries);
            lastEntries = currentEntries;

            lastStoreTime = now;
        }

        // Resetting starts the next interval; each average keeps its last value, so an interval
        // with no updates reports that value.
        screenOnAverage.reset();
        rateAverage.reset();
        activeAverage.reset();
        loadAverage.reset();

        // The fourth pending snapshot triggers a write; flushRecords() re-enters the class lock
        // already held here.
        if (pendingSnapshots.size() > 3) {
            flushRecords(context);
        }

        checkThrottle();
    }

    public void onRateChanged(int batteryLevelTenthsPercent, boolean charging) {
        synchronized (MonitorRecorder.class) {
            // The battery level is multiplied by 10 before averaging, so a reading of 855 enters
            // the average as 8550.
            rateAverage.update(batteryLevelTenthsPercent * 10);
            activeAverage.update(charging ? 1000 : 0);

            scheduleRecord();
        }
    }

    public void setScreenOn(boolean screenOn) {
        synchronized (MonitorRecorder.class) {
            MonitorRecorder.screenOn = screenOn;
            screenOnAverage.update(screenOn ? 1000 : 0);

            scheduleRecord();
        }
    }

    public void onLoadChanged(int load) {
        synchronized (MonitorRecorder.class) {
            // Load changes only feed the average and do not schedule a record.
            loadAverage.update(load);
        }
    }

    public void scheduleRecord() {
        long now = System.currentTimeMillis();
        // Calls within 120000 ms of the last record() are ignored; lastRecordTime starts at 0, so
        // the first call always proceeds.
        if (now - lastRecordTime < 120000L) return;

        TaskThread thread = new TaskThread(MonitorRecorder.class, taskDescription, new Runnable() {
            @Override
            public void run() {
                synchronized (MonitorRecorder.class) {
                    // The class lock is taken before the wake lock, and the finally block releases
                    // the wake lock even if record() throws.
                    wakeLock.acquire();
                    try {
                        record();
                    } finally {
                        wakeLock.release();
                    }
                }
            }
        });

        thread.start();
    }
}
