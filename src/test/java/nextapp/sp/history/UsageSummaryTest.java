/*
 * Writes battery history, process CPU samples and foreground records straight into HistoryStore.
 * It then checks the figures that UsageAnalyzer, AppUsageSummary and PeriodSummary derive from
 * them. All data lies in the half hour from t to t plus 1800000 ms.
 */
package nextapp.sp.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.process.PackageRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageSummaryTest {

    @Test
    public void analysisAndSummariesComeFromStoredHistory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HistoryStore store = new HistoryStore(context);
        // t is half an hour ago, cut to a whole second: now 5000123 ms gives 5000 s, minus 1800 is
        // 3200 s, which is 3200000 ms.
        long t = (System.currentTimeMillis() / 1000L - 1800L) * 1000L;
        // Three 10-minute discharging entries with the screen off: 80.0%, 78.0%, 76.0%.
        for (int i = 0; i < 3; i++) {
            HistoryEntry e = new HistoryEntry(t + i * 600000L, t + (i + 1) * 600000L);
            // Levels are in tenths of a percent: 800, 780 and 760.
            e.batteryLevel = 800 - 20 * i;
            store.saveMasterEntry(e);
        }
        // Two processes of one shared user id, and one other app.
        Map<ProcessKey, ProcessSample> samples = new HashMap<ProcessKey, ProcessSample>();
        for (String name : new String[] {"com.example.one", "com.example.two", "com.example.app"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = name;
            // The first two packages share one user id, so they are counted as one app. The third
            // stands alone.
            pi.sharedUserId = name.equals("com.example.app") ? null : "com.example.shared";
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = name;
            shadowOf(context.getPackageManager()).installPackage(pi);
            ProcessSample sample = new ProcessSample();
            sample.startTime = t;
            sample.endTime = t + 1800000L;
            sample.name = name;
            sample.type = ProcessType.VM_PROCESS;
            sample.cpuTime = 360;
            // Each ProcessKey gets the running sample count, 0, 1 or 2, as its first value.
            samples.put(new ProcessKey(samples.size(), name), sample);
        }
        store.saveProcessEntries(samples);
        store.saveForegroundAll(Arrays.asList(new ForegroundRecord(t, t + 600000L, "com.example.app", 1),
                new ForegroundRecord(t + 600000L, t + 900000L, null, 3)));

        UsageAnalyzer.Result stats = new UsageAnalyzer(context, 60).getStats(60);
        // 760 minus 800 gives -40 over the half hour, which is -80 per hour. With no screen-on
        // time, active has a count of 0.
        assertEquals(-40, stats.idle.getCount());
        assertEquals(-80f, stats.idle.getRate(), 0.01f);
        assertEquals(0, stats.active.getCount());

        AppUsageSummary summary = new AppUsageSummary(context, new PackageRegistry(context), 60, 0);
        assertEquals(2, summary.getApps().size());
        AppUsageSummary.AppUsage shared = summary.getApps().get(0);
        assertEquals("com.example.shared", shared.key.packageName);
        // The shared app is listed first, and its rate counts both processes, twice the 360 of a
        // single one.
        assertEquals(2 * 360 * 1000f / CpuInfo.cpuCount / 3600, shared.getCpuRate(), 0.01f);
        // No screen-on time was recorded, so neither app has a screen coverage.
        assertEquals(-1f, shared.getCoverage(), 0f);
        assertEquals(-1f, summary.getApps().get(1).getCoverage(), 0f);

        PeriodSummary period = new PeriodSummary(context, t, t + 1800000L);
        // totalTime is the 600000 ms type 1 record plus the 300000 ms type 3 record. activeTime is
        // the type 1 record alone. The type 3 record, which has no process name, is the baseline.
        assertEquals(900000L, period.totalTime);
        assertEquals(600000L, period.activeTime);
        assertEquals("com.example.app", period.entries.get(0).processName);
        assertNull(period.baselineEntry.processName);
    }
}
