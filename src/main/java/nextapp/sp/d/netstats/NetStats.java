/*
 * Runs "dumpsys netstats --detail --checkin" in a pooled user shell and parses its comma-separated
 * output as a small state machine. A one-field line opens a section, a "c" row sets network and
 * uid, a "d" row sets a bucket duration, and each "b" row becomes an Entry built from that state.
 * Only rows after a "uid" section header are read. getInstance keeps one shared instance and
 * rebuilds it, rerunning the command, once it is at least maxAge milliseconds old; each instance
 * records how many lines it read.
 */
package nextapp.sp.d.netstats;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.shell.InteractiveShell;
import nextapp.shell.ShellPool;
import nextapp.shell.ShellType;

public class NetStats {
    private static long lastQueryTime;
    private static NetStats instance;

    private Type currentType = null;
    private NetworkType currentNetwork = null;
    public final int lineCount;

    private NetStats(Context context) throws IOException {
        List<Entry> entries = new ArrayList<>();
        InteractiveShell shell = ShellPool.acquire(context, ShellType.USER);
        // The shell is released as failed unless reading and closing both succeed.
        boolean fail = true;
        BufferedReader reader = null;
        try
        {
            reader = shell.execReader("dumpsys netstats --detail --checkin");
            lineCount = parseLines(reader, entries);
            fail = false;
        }
        finally
        {
            // Release sits in an inner finally so the shell goes back to the pool even if closing
            // throws. An IOException from parsing leaves fail true and still propagates after the
            // release.
            try {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        fail = true;
                    }
                }
            } finally {
                ShellPool.release(context, shell, fail);
            }
        }
    }

    private int parseLines(BufferedReader reader, List<Entry> entries) throws IOException {
        String line;
        int lines = 0;
        // duration and uid persist across rows, so a "b" row uses the values from the most recent
        // "c" and "d" rows; -1 means not set.
        int duration = -1;
        int uid = -1;

        while ((line = reader.readLine()) != null) {
            String[] fields = line.split(",");
            lines++;

            // Only the "uid" header changes the section; any other single-field line leaves
            // currentType as it was.
            if (fields.length == 1) {
                switch (fields[0]) {
                    case "uid":
                        currentType = Type.UID;
                        break;
                }
                continue;
            }

            if (currentType != Type.UID) {
                continue;
            }

            switch (fields[0]) {
                case "c":
                    // A "c" row needs network and uid fields. A short or unrecognised one clears
                    // uid, duration and network, and every new "c" row drops the previous
                    // duration.
                    if (fields.length < 3) {
                        uid = -1;
                        duration = -1;
                        currentNetwork = null;
                        continue;
                    }

                    switch (fields[1]) {
                        case "wifi":
                            currentNetwork = NetworkType.WIFI;
                            break;
                        case "cell":
                            currentNetwork = NetworkType.CELL;
                            break;
                        default:
                            currentNetwork = null;
                            break;
                    }

                    if (currentNetwork != null) {
                        try {
                            uid = Integer.parseInt(fields[2]);
                            duration = -1;
                        } catch (NumberFormatException e) {
                            uid = -1;
                            duration = -1;
                        }
                    } else {
                        uid = -1;
                        duration = -1;
                    }
                    break;
                case "d":
                    if (fields.length < 2) {
                        duration = -1;
                        continue;
                    }

                    try {
                        duration = Integer.parseInt(fields[1]);
                    } catch (NumberFormatException e) {
                        duration = -1;
                    }
                    break;
                case "b":
                    if (fields.length < 5) {
                        continue;
                    }

                    long startTime;
                    long rxBytes;
                    long txBytes;
                    try {
                        // Start and duration arrive in seconds and are scaled to milliseconds;
                        // fields[3] is skipped, so rx and tx come from fields 2 and 4. For
                        // example, after "d,60" the row "b,100,2048,5,1024" gives start 100000,
                        // end 160000, rx 2048 and tx 1024.
                        startTime = Long.parseLong(fields[1]) * 1000;
                        rxBytes = Long.parseLong(fields[2]);
                        txBytes = Long.parseLong(fields[4]);

                        Entry entry = new Entry(uid, currentNetwork, startTime,
                                startTime + duration * 1000L, rxBytes, txBytes);
                        Log.d(AppConstants.LOG_TAG, "ENTRY:" + entry.toString());
                        entries.add(entry);
                    } catch (NumberFormatException e) {
                        // Pass.
                    }
                    break;
            }
        }
        return lines;
    }

    private enum Type {
        UID
    }

    public enum NetworkType {
        WIFI, CELL
    }

    public static class Entry {
        public final int uid;
        public final NetworkType network;
        public final long startTime;
        public final long endTime;
        public final long rxBytes;
        public final long txBytes;

        private Entry(int uid, NetworkType network, long startTime, long endTime, long rxBytes,
                      long txBytes) {
            this.uid = uid;
            this.network = network;
            this.startTime = startTime;
            this.endTime = endTime;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }

        @Override
        public String toString() {
            return "NetStats.Entry:" + uid + "/" + network + " ("
                    + new Date(startTime) + "-" + new Date(endTime) + ") RX:" + rxBytes + " TX:" + txBytes;
        }
    }

    public static synchronized NetStats getInstance(Context context, long maxAge) throws IOException {
        long time = System.currentTimeMillis();
        // Refreshes when no instance exists or its age has reached maxAge. With maxAge 60000, an
        // instance queried 30 seconds ago is reused, while maxAge 0 always rebuilds. The method is
        // synchronized, so concurrent callers share one rebuild.
        if (instance == null || lastQueryTime <= time - maxAge) {
            instance = new NetStats(context);
            lastQueryTime = time;
        }

        return instance;
    }
}
