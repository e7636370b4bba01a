/*
 * Accumulates per-uid wake lock counts from "wl" records. Each line is searched for the markers
 * "f", "p" and "w" in that order, and the fields just before and after each marker are parsed as
 * integers. The uid comes from the second field. The first valid line for a uid creates a
 * WakeLockData, and later lines go through its add method, whose returned object replaces the
 * stored one. Lines missing a marker or holding non-numeric values are logged and leave the map
 * unchanged.
 */
package nextapp.sp.d.a.dump;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.AppConstants;
import nextapp.sp.battery.BatteryStatsItem;
import nextapp.sp.battery.WakeLockData;

public class WlParser extends BatteryStatsItem {
    private final Map<Integer,WakeLockData> entries = new HashMap<>();

    public WlParser() {
        super("wl");
    }

    public Map<Integer,WakeLockData> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    @Override
    protected void parseLine(String line) {
        String[] fields = splitFields(line);

        int fIndex = -1;
        // The search starts at index 6 and stops before the last field, so both neighbours of a
        // marker always exist; for example, with "f" at 6 the values are fields 5 and 7.
        for (int i = 6; i < fields.length - 1; i++) {
            if ("f".equals(fields[i])) {
                fIndex = i;
                break;
            }
        }

        if (fIndex == -1) {
            Log.d(AppConstants.LOG_TAG, "Invalid WL line, 'f' marker not found: " + line);
            return;
        }

        int pIndex = -1;
        // Starting two past "f" skips the value after it, so that value can't be taken as the "p"
        // marker; the "w" search below does the same.
        for (int i = fIndex + 2; i < fields.length - 1; i++) {
            if ("p".equals(fields[i])) {
                pIndex = i;
                break;
            }
        }

        if (pIndex == -1) {
            Log.d(AppConstants.LOG_TAG, "Invalid WL line, 'p' marker not found: " + line);
            return;
        }

        int wIndex = -1;
        for (int i = pIndex + 2; i < fields.length - 1; i++) {
            if ("w".equals(fields[i])) {
                wIndex = i;
                break;
            }
        }

        if (wIndex == -1) {
            Log.d(AppConstants.LOG_TAG, "Invalid WL line, 'w' marker not found: " + line);
            return;
        }

        int uid;
        try {
            uid = Integer.parseInt(fields[1]);
        } catch (NumberFormatException e) {
            Log.d(AppConstants.LOG_TAG, "Invalid WL line, cannot parse UID: " + line);
            return;
        }

        WakeLockData wakeLockData = entries.get(uid);
        // All six parses finish before the put, so a bad number on a later line keeps the earlier
        // total for that uid.
        try {
            if (wakeLockData == null) {
                wakeLockData = new WakeLockData(
                        Integer.parseInt(fields[fIndex - 1]),
                        Integer.parseInt(fields[fIndex + 1]),
                        Integer.parseInt(fields[pIndex - 1]),
                        Integer.parseInt(fields[pIndex + 1]),
                        Integer.parseInt(fields[wIndex - 1]),
                        Integer.parseInt(fields[wIndex + 1]));
            } else {
                wakeLockData = wakeLockData.add(
                        Integer.parseInt(fields[fIndex - 1]),
                        Integer.parseInt(fields[fIndex + 1]),
                        Integer.parseInt(fields[pIndex - 1]),
                        Integer.parseInt(fields[pIndex + 1]),
                        Integer.parseInt(fields[wIndex - 1]),
                        Integer.parseInt(fields[wIndex + 1]));
            }
        } catch (NumberFormatException e) {
            Log.d(AppConstants.LOG_TAG, "Invalid WL line, cannot parse integer values: " + line);
            return;
        }
        entries.put(uid, wakeLockData);
    }
}
