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
 * A class that provides network statistics.
 */
public final class NetStats {

    public static long rxBytes;
    public static long txBytes;
    public static int rxRate;
    public static int txRate;

    private static boolean readFailed;
    private static final Pattern LINE_PATTERN;

    private static final File NET_DEV_FILE;
    private static long lastSampleTime;
    static {
        NET_DEV_FILE = new File("/proc/net/dev");
        // Group 2 is the first number after the colon (received bytes). The seven numbers after it
        // are skipped, so group 3 is the ninth (transmitted bytes).
        LINE_PATTERN = Pattern.compile("^\\s*([a-z0-9_]*)\\s*:\\s*(\\d+)\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*(\\d+)",
                Pattern.CASE_INSENSITIVE);

        try {
            // An unreadable file sets readFailed, so readProcNetDev never reads it.
            if (!NET_DEV_FILE.canRead() || !NET_DEV_FILE.exists()) {
                logFailure(null);
            }
        } catch (RuntimeException e) {
            // File access checks may fail with a runtime exception.
            logFailure(null);
        }
    }

    private static int historyIndex = 0;

    private static final int HISTORY_SIZE = 80;

    private static final int[] rxHistory = new int[HISTORY_SIZE];
    private static final int[] txHistory = new int[HISTORY_SIZE];

    /**
     * @param index Index back in history to retrieve prior rate.
     * 1 represents the most recent,
     * 2 represents 2 ago,
     * etc.
     * @return The receive rate at the data point requested.
     */
    public static int getRxRate(int index) {
        // Same ring indexing as the CPU history: index 1 is the most recent sample.
        return rxHistory[(historyIndex + HISTORY_SIZE - index) % HISTORY_SIZE];
    }

    /**
     * @param index Index back in history to retrieve prior rate.
     * 1 represents the most recent,
     * 2 represents 2 ago,
     * etc.
     * @return The transmit rate at the data point requested.
     */
    public static int getTxRate(int index) {
        return txHistory[(historyIndex + HISTORY_SIZE - index) % HISTORY_SIZE];
    }

    private static void logFailure(Exception e) {
        // readFailed is never cleared, so one failure stops reads for the life of the process.
        readFailed = true;
        if (e == null) {
            Log.w(AppConstants.LOG_TAG, "Network transfer rate read failed, canceling future reads.");
        } else {
            Log.w(AppConstants.LOG_TAG, "Network transfer rate read failed, canceling future reads.", e);
        }
    }

    /**
     * Get a sample of the current network transfer rates, in bytes/sec.
     * Calls made within 500ms of the previous sample are ignored.
     */
    public static void sample() {
        try {
            if (System.currentTimeMillis() < lastSampleTime + 500) {
                return;
            }
    
            // The previous time and byte totals are captured here, because readProcNetDev
            // overwrites these statics.
            long lastSampleTime = NetStats.lastSampleTime;
            long lastRxBytes = rxBytes;
            long lastTxBytes = txBytes;
    
            readProcNetDev();
            // The first successful read only sets the baseline totals, since there is no earlier
            // sample to take a rate from.
            if (lastSampleTime == 0) {
                return;
            }
    
            int rxDelta = (int) (rxBytes - lastRxBytes);
            int txDelta = (int) (txBytes - lastTxBytes);
            int timeDelta = (int) (NetStats.lastSampleTime - lastSampleTime);
            // Float math keeps delta * 1000 from overflowing int. For example, 300000 bytes over
            // 1500 ms gives 200000 bytes/s.
            rxRate = (int) ((rxDelta * 1000.0f) / timeDelta);
            txRate = (int) ((txDelta * 1000.0f) / timeDelta);

            // One slot is written per 2 s elapsed, at least 1 and at most HISTORY_SIZE, so a long
            // gap repeats the current rate.
            int sampleCount = Math.max(1, (int) Math.min(HISTORY_SIZE, (NetStats.lastSampleTime - lastSampleTime) / 2000));
            for (int i = 0; i < sampleCount; i++) {
                historyIndex++;
                rxHistory[historyIndex % HISTORY_SIZE] = rxRate;
                txHistory[historyIndex % HISTORY_SIZE] = txRate;
            }
        } catch (RuntimeException e) {
            logFailure(e);
        }
    }

    /**
     * Reads the total received and transmitted byte counts of all
     * interfaces except loopback from /proc/net/dev.
     */
    private static void readProcNetDev() {
        if (readFailed) {
            return;
        }

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(NET_DEV_FILE), 132);
            // The timestamp is taken when the file is opened, before the counters are read.
            lastSampleTime = System.currentTimeMillis();
            long rx = 0;
            long tx = 0;
            String txt;
            while ((txt = in.readLine()) != null) {
                Matcher m = LINE_PATTERN.matcher(txt);
                if (m.find()) {
                    String name = m.group(1);
                    // Loopback traffic is excluded from the totals.
                    if (!"lo".equals(name.toLowerCase())) {
                        long linerx = Long.parseLong(m.group(2));
                        long linetx = Long.parseLong(m.group(3));
                        rx += linerx;
                        tx += linetx;
                    }
                }
            }
            // The totals are replaced only after the whole file parsed, so an exception keeps the
            // previous totals.
            rxBytes = rx;
            txBytes = tx;
        } catch (RuntimeException e) {
            logFailure(e);
        } catch (IOException e) {
            logFailure(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logFailure(e);
                }
            }
        }
    }
}
