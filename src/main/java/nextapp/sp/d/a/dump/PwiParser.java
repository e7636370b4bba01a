/*
 * Collects float values from "pwi" records, the key handed to the base class, and splits them by
 * the fifth field. Rows labelled "uid" are stored under the integer in the second field, and every
 * other label under the label itself. Lookups return -1 for keys never parsed; getTotal sums both
 * maps and getUidTotal sums only the uid map. A repeated uid or label overwrites its earlier value
 * instead of adding to it.
 */
package nextapp.sp.d.a.dump;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.battery.BatteryStatsItem;

public class PwiParser extends BatteryStatsItem {
    private final Map<Integer,Float> uidTimes = new HashMap<>();
    private final Map<String,Float> labelTimes = new HashMap<>();

    public PwiParser() {
        super("pwi");
    }

    public float getUidTime(int uid) {
        Float time = uidTimes.get(uid);
        if (time == null) {
            return -1;
        }
        return time;
    }

    public Set<Integer> getUids() {
        return Collections.unmodifiableSet(uidTimes.keySet());
    }

    @Override
    protected void parseLine(String line) {
        String fields[] = splitFields(line);
        // Six fields are needed because the value sits at index 5; shorter lines are logged and
        // dropped without touching either map.
        if (fields.length < 6) {
            Log.d(AppConstants.LOG_TAG, "Invalid PWI line: " + line);
            return;
        }

        String label = fields[4];
        float value;
        try {
            value = Float.parseFloat(fields[5]);
        } catch (NumberFormatException e) {
            Log.d(AppConstants.LOG_TAG, "Invalid PWI line: " + line);
            return;
        }

        // The value is parsed before the label test, so a malformed number is rejected for both
        // kinds of row.
        if (!"uid".equals(label)) {
            labelTimes.put(label, value);
            return;
        }

        int uid;
        try {
            uid = Integer.parseInt(fields[1]);
        } catch (NumberFormatException e) {
            Log.d(AppConstants.LOG_TAG, "Invalid PWI line: " + line);
            return;
        }

        uidTimes.put(uid, value);
    }
    public Set<String> getLabels() {
        return Collections.unmodifiableSet(labelTimes.keySet());
    }

    /**
     * For example, a uid map {1000=2.5} and a label map {screen=1.0} give 3.5.
     */
    public float getTotal() {
        float total = 0;

        for (Float f: uidTimes.values()) {
            total += f;
        }

        for (Float f: labelTimes.values()) {
            total += f;
        }

        return total;
    }

    public float getLabelTime(String label) {
        Float time = labelTimes.get(label);
        if (time == null) {
            return -1;
        }
        return time;
    }

    public float getUidTotal() {
        float total = 0;

        for (Float f: uidTimes.values()) {
            total += f;
        }

        return total;
    }

    @Override
    public String toString() {
        return "PWI - LBL:" + labelTimes + ", UID:" + uidTimes;
    }
}
