/*
 * Samples this machine's processes twice around two seconds of busy work. It checks that
 * ProcessMeter shows the test process with a positive usage and a bar color. With system processes
 * hidden, they must be folded into one group.
 */
package nextapp.sp.process2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.List;

import nextapp.sp.AppPreferences;
import nextapp.sp.process.PackageRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessMeterTest {

    @Test
    public void liveListShowsThisMachinesProcessesWithCpuUse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int pid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        // Usage comes from two refreshes, so one is taken before the load and one after it.
        ProcessSampler.refresh(context);
        long busyUntil = System.currentTimeMillis() + 2100;
        while (System.currentTimeMillis() < busyUntil) {
            // The square root is discarded; the loop only keeps this process busy for about 2.1
            // seconds.
            Math.sqrt(busyUntil);
        }
        ProcessSampler.refresh(context);

        ProcessMeter meter = new ProcessMeter(context, new PackageRegistry(context));
        meter.setSystemFilter(AppPreferences.ProcessDisplayMode.SHOW_SYSTEM);
        ProcessEntry self = null;
        for (ProcessEntry entry : meter.getEntries()) {
            if (entry.pid == pid) self = entry;
        }
        assertTrue(self.usage > 0);
        assertTrue(self.barColor != 0);

        // Processes that belong to no package are folded into one group when system ones are hidden.
        meter.setSystemFilter(AppPreferences.ProcessDisplayMode.HIDE_SYSTEM);
        List<ProcessEntry> grouped = meter.getEntries();
        assertEquals(1, grouped.size());
        assertEquals("System processes", grouped.get(0).label);
        // A groupCount above 1 shows that several processes were folded into the one group.
        assertTrue(grouped.get(0).groupCount > 1);
    }
}
