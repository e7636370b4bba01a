/*
 * Reads the real host's /proc through the app's parsers and compares the results with what the
 * test process can see of itself. The checks cover its own process entry, CPU load taken from two
 * samples of /proc/stat, total memory from /proc/meminfo and network byte counters.
 */
package nextapp.sp.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcReadersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void processTableListsThisProcess() throws Exception {
        // /proc/self links to the reading process's own /proc folder, so its canonical name is the
        // test JVM's pid.
        int pid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        List<ProcessEntry> processes = ProcessEntry.listProcesses(context, 1, 0);
        assertTrue(processes.size() > 1);
        ProcessEntry self = null;
        for (ProcessEntry entry : processes) {
            if (entry.pid == pid) {
                self = entry;
            }
        }
        assertNotNull(self);
        assertEquals(0, self.getStatus());
        // The test runs in a Java VM, so the process name must contain "java". The name is also
        // passed as the failure message.
        assertTrue(self.getName(), self.getName().contains("java"));
        assertTrue(self.getResidentMemory() > 0);
        assertTrue(self.getCpuTime() > 0);
    }

    @Test
    public void cpuLoadFromProcStat() throws Exception {
        SystemClock.sleep(1000);
        CpuInfo.update(context, true);
        long firstTotal = CpuInfo.usageTracker.overallStats.times.totalTime;
        // The real sleep lets the host's /proc/stat counters advance, while SystemClock.sleep
        // moves Robolectric's clock, so the second sample differs from the first on both.
        Thread.sleep(600);
        SystemClock.sleep(1000);
        CpuInfo.update(context, true);
        CpuUsageTracker.CoreUsage overall = CpuInfo.usageTracker.overallStats;
        assertTrue(firstTotal > 0);
        assertTrue(overall.sampled && overall.times.totalTime >= firstTotal);
        // The load is checked in the range 0 to 1000.
        assertTrue(overall.totalLoad >= 0 && overall.totalLoad <= 1000);
        assertTrue(CpuInfo.usageTracker.coreStats[0].sampled);
    }

    @Test
    public void memoryAndNetworkFigures() throws Exception {
        String memTotal = null;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal:")) {
                // Stripping every non-digit leaves the kB figure: "MemTotal: 16384 kB" gives
                // 16384, and times 1024 that is the byte count expected.
                memTotal = line.replaceAll("\\D", "");
            }
        }
        assertEquals(Long.parseLong(memTotal) * 1024, MemoryInfo.totalMemory);

        NetStats.sample();
        assertTrue(NetStats.rxBytes > 0 && NetStats.txBytes > 0);
    }
}
