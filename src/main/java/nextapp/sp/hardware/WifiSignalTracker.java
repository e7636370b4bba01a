/*
 * Keeps a static ring buffer of 80 wifi RSSI samples, all starting at -100. recordSample writes
 * the current reading into one slot for each 2-second period elapsed since the previous call, so
 * gaps are filled with the latest value. getRecentRssi reads backwards from the newest slot.
 */
package nextapp.sp.hardware;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import nextapp.sp.AppConstants;

public final class WifiSignalTracker {
    private static final int RSSI_HISTORY_SIZE = 80;
    private static final long UPDATE_PERIOD = 2000;
    
    private static long lastSampleTime;
    private static int index;
    private static final int[] rssiHistory = new int[RSSI_HISTORY_SIZE];
    
    static {
        for (int i = 0; i < RSSI_HISTORY_SIZE; i++) {
            rssiHistory[i] = -100;
        }
    }
    
    public static int getRecentRssi(int skip) {
        // skip 0 gives the newest sample and skip 1 the one before it; skip 80 wraps back to the
        // newest.
        return rssiHistory[(index + RSSI_HISTORY_SIZE - skip) % RSSI_HISTORY_SIZE];
    }
    
    private static boolean permissionWarned;
    public static void recordSample(WifiManager wifiManager) {
        long now = System.currentTimeMillis();
        
        int rssi;
        try {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // With no connection info, Integer.MIN_VALUE is recorded as the reading.
            rssi = connectionInfo == null ? Integer.MIN_VALUE : connectionInfo.getRssi();
        } catch (SecurityException e) {
            // Warns only once per process and leaves the history untouched.
            if (!permissionWarned) {
                Log.w(AppConstants.TAG, "No permission to retrieve wifi data.", e);
                permissionWarned = true;
            }
            return;
        }
        
        long t = now - lastSampleTime;
        // Fill one slot per elapsed period, at least one and at most the whole history.
        int periods = Math.max(1, (int) Math.min(RSSI_HISTORY_SIZE, t / UPDATE_PERIOD));
        
        // Example: 5000 ms since the last sample fills 2 slots, 500 ms fills 1, and the first call
        // (lastSampleTime 0) fills all 80.
        int i;
        for (i = 0; i < periods; i++) {
            index++;
            int m = (index % RSSI_HISTORY_SIZE);
            rssiHistory[m] = rssi;
        }
        lastSampleTime = now;
    }
}
