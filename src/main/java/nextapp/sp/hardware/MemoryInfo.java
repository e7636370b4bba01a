/*
 * Reads the device's total memory once, when the class loads, from the first /proc/meminfo line
 * that matches MemTotal case-insensitively. The kB figure is turned into bytes.
 */
package nextapp.sp.hardware;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;

/**
 * Provides static information about the installed memory.
 */
public final class MemoryInfo {

    /**
     * Total memory physically available on the device to the operating system.
     */
    public static final long totalMemory;

    private static final File MEMINFO_FILE = new File("/proc/meminfo");
    private static final Pattern MEMTOTAL_PATTERN;

    static {
        MEMTOTAL_PATTERN = Pattern.compile("memtotal:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
        // 128 MiB is kept when the file can't be read, no line matches, the value isn't positive,
        // or an IOException occurs.
        long total = 128 * 1024 * 1024;
        if (MEMINFO_FILE.canRead() && MEMINFO_FILE.exists()) {
            try {
                BufferedReader in =
                        new BufferedReader(new FileReader(MEMINFO_FILE), 132);
                String line;
                while ((line = in.readLine()) != null) {
                    Matcher m = MEMTOTAL_PATTERN.matcher(line);
                    if (m.find()) {
                        // The kB value is scaled to bytes. For example, "MemTotal: 2048000 kB"
                        // gives 2,097,152,000.
                        long memtotal = Long.parseLong(m.group(1)) * 1024;
                        if (memtotal > 0) {
                            total = memtotal;
                        }
                        // Only the first matching line counts, even if it held a rejected value.
                        break;
                    }
                }
                in.close();
            } catch (IOException e) {
                logFailure(e);
            }
        }
        totalMemory = total;
    }

    /**
     * A null exception logs the warning without a stack trace.
     */
    private static void logFailure(Exception e) {
        if (e == null) {
            Log.w(AppConstants.LOG_TAG, "Failure to read memory consumption data.");
        } else {
            Log.w(AppConstants.LOG_TAG, "Failure to read memory consumption data.", e);
        }
    }
}
