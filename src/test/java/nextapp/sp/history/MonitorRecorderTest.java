/*
 * Feeds MonitorRecorder a signal level and a battery level and lets it take two snapshots. It
 * flushes them to the database and reads them back through HistoryStore and HistorySeries.
 * Recording is limited by the static lastRecordTime field, so passTwoMinutes comes before each
 * snapshot. Snapshots appear asynchronously, so awaitSnapshot polls until one is pending.
 */
package nextapp.sp.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorRecorderTest {

    static void awaitSnapshot() throws InterruptedException {
        // Polls every 20 ms for at most 500 rounds, about 10 seconds, and returns even if no
        // snapshot has appeared.
        for (int i = 0; i < 500 && MonitorRecorder.getSnapshots().isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    /** The recorder records at most every 2 minutes: move its last record time back by that much. */
    public static void passTwoMinutes() throws Exception {
        Field f = MonitorRecorder.class.getDeclaredField("lastRecordTime");
        f.setAccessible(true);
        // 121000 ms is two minutes plus one second, just past the limit.
        f.setLong(null, f.getLong(null) - 121000L);
    }

    @Test
    public void recordedHistoryIsReadBackFromTheDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        // As MonitorService drives it: signal, battery and alarm events.
        MonitorRecorder recorder = new MonitorRecorder(context);
        passTwoMinutes();
        recorder.onLoadChanged(-85);
        // A rate of 85 must read back as batteryLevel 850, and false as charging 0.
        recorder.onRateChanged(85, false);
        awaitSnapshot();
        MonitorRecorder.flushRecords(context);
        Thread.sleep(1000); // rows hold whole seconds
        passTwoMinutes();
        // The second snapshot gets no new readings, yet the last entry must still hold 850 and
        // -85.
        recorder.scheduleRecord();
        awaitSnapshot();
        MonitorRecorder.flushRecords(context);

        List<HistoryEntry> entries = new HistoryStore(context).getMasterEntries(start - 2000, System.currentTimeMillis() + 2000);
        assertTrue(entries.size() >= 2);
        HistoryEntry entry = entries.get(entries.size() - 1);
        assertEquals(850, entry.batteryLevel);
        assertEquals(0, entry.charging);
        assertEquals(-85, entry.minLevel);

        // A one-bin series over that entry's span must show the same figures.
        HistorySeries series = new HistorySeries(context, entry.startTime, entry.endTime, 1, 0);
        assertEquals(850, series.bins[0].batteryLevel);
        assertEquals(-85, series.bins[0].minLevel);
    }
}
