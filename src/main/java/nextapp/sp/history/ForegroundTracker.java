/*
 * Tracks which process is in the foreground and turns each change into a ForegroundRecord, keeping
 * finished records in memory until flushRecords writes them to HistoryStore. startRecord closes
 * the open record by measuring the battery drop and CPU use since it began, then opens a new one
 * with fresh snapshots. getForegroundRecords merges the open record, unsaved records and one week
 * of stored ones. All state is static and guarded by the class lock.
 */
package nextapp.sp.history;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.hardware.CpuStatReader;
import nextapp.sp.util.Util;

public final class ForegroundTracker {

    /**
     * Finished records, newest first, not yet written to the database.
     */
    private static final List<ForegroundRecord> records = new ArrayList<ForegroundRecord>();
    private static int batteryLevel;
    private static String foregroundProcess;
    private static int foregroundType;
    /**
     * CPU counters and battery level captured when the current record began; they are the baseline
     * for its cost.
     */
    private static CpuStatReader.CpuCounter cpuSnapshot;

    private static ForegroundRecord currentRecord;

    public static List<ForegroundRecord> getForegroundRecords(Context context) {
        List<ForegroundRecord> result;
        synchronized (ForegroundTracker.class) {
            // The result holds the open record first, then unsaved records newest first, then
            // stored rows; deduplication keeps the first copy of each id, so an in-memory record
            // wins over a stored row with the same id.
            result = new ArrayList<ForegroundRecord>(records);
            if (currentRecord != null) {
                result.add(0, currentRecord);
            }

            long now = System.currentTimeMillis();
            HistoryStore historyStore = new HistoryStore(context);
            // Seven days in milliseconds is 604,800,000, which fits within int range.
            long start = now - 1000 * 60 * 60 * 24 * 7; // one week of stored records

            try {
                List<ForegroundRecord> stored = historyStore.getForegroundEntries(start, now);
                result.addAll(stored);

            } catch (RecordException e) {
                // A read failure is logged, and the in-memory records are still returned.
                Log.e(AppConstants.TAG, "Failed to read foreground records from database.", e);
            }

            Set<Long> ids = new HashSet<Long>();
            for (Iterator<ForegroundRecord> iter = result.iterator(); iter.hasNext(); ) {
                ForegroundRecord record = iter.next();
                if (record.recordId != -1) {
                    if (ids.contains(record.recordId)) {
                        iter.remove();
                    } else {
                        ids.add(record.recordId);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Callers must ensure currentRecord is not null. CPU use is stored times ten, and battery cost
     * is the level drop times ten; e.g. a drop from 80 to 78 stores 20.
     */
    private static void updateCurrentRecord(long now, int currentBatteryLevel, CpuStatReader.CpuCounter currentCpuSnapshot) {
        synchronized (ForegroundTracker.class) {
            int batteryCost = ForegroundTracker.batteryLevel - currentBatteryLevel;
            float cpuUsage = CpuStatReader.computeUsagePercent(currentCpuSnapshot, cpuSnapshot);

            ForegroundTracker.currentRecord.cpuUsage = (int) (cpuUsage * 10f);
            ForegroundTracker.currentRecord.timeEnd = now;
            ForegroundTracker.currentRecord.batteryUsage = batteryCost * 10;
        }
    }

    public static void startRecord(String processName, int type) {
        synchronized (ForegroundTracker.class) {
            // A repeated report of the same process does nothing, so the open record keeps
            // running.
            if (Util.equalsNullSafe(processName, foregroundProcess)) {
                return;
            }

            if (type == 2) {
                // process-type changes are not recorded
                return;
            }

            CpuStatReader.CpuCounter currentCpuSnapshot = CpuStatReader.readCpuCounter();
            int batteryLevel = BatteryStatus.batteryLevel;
            long now = System.currentTimeMillis();

            if (ForegroundTracker.currentRecord != null) {
                updateCurrentRecord(now, batteryLevel, currentCpuSnapshot);
                // The closed record goes to the front, keeping the list newest first.
                ForegroundTracker.records.add(0, currentRecord);
            }

            ForegroundTracker.batteryLevel = batteryLevel;
            ForegroundTracker.foregroundProcess = processName;
            ForegroundTracker.foregroundType = type;
            ForegroundTracker.cpuSnapshot = currentCpuSnapshot;
            // The end stays Long.MIN_VALUE until the record is closed, or is updated by a flush.
            ForegroundTracker.currentRecord = new ForegroundRecord(now, Long.MIN_VALUE, processName, type);
        }
    }

    /**
     * Writes and clears the finished records, then updates the open record's end and costs to now
     * and saves it, while it remains the current record. If a save throws, the error is logged and
     * any records not yet cleared stay in memory.
     */
    static synchronized void flushRecords(Context context) {
        if (records.size() == 0 && currentRecord == null) {
            return;
        }

        HistoryStore historyStore = new HistoryStore(context);

        try {
            long now = System.currentTimeMillis();

            if (records.size() != 0) {
                historyStore.saveForegroundAll(records);
                records.clear();
            }

            if (currentRecord != null) {
                CpuStatReader.CpuCounter currentCpuSnapshot = CpuStatReader.readCpuCounter();
                int currentBatteryLevel = BatteryStatus.batteryLevel;

                updateCurrentRecord(now, currentBatteryLevel, currentCpuSnapshot);

                historyStore.saveForeground(currentRecord);
            }

        } catch (RecordException e) {
            Log.e(AppConstants.TAG, "Failed to write foreground records to database.", e);
        }
    }
}
