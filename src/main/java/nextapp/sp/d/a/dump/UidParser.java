/*
 * Builds a two-way mapping from "uid" records, taking the uid from the fifth field and the label
 * from the sixth. A uid may gather many labels, while each label keeps only the uid of its latest
 * line.
 */
package nextapp.sp.d.a.dump;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.battery.BatteryStatsItem;

public class UidParser extends BatteryStatsItem {
    private final Map<Integer, Set<String>> uidToLabels = new HashMap<>();
    private final Map<String,Integer> labelToUid = new HashMap<>();

    public UidParser() {
        super("uid");
    }

    @Override
    protected void parseLine(String line) {
        String[] fields = splitFields(line);

        if (fields.length < 6) {
            Log.d(AppConstants.LOG_TAG, "Invalid UID line: " + line);
            return;
        }

        int uid;
        try {
            uid = Integer.parseInt(fields[4]);
        } catch (NumberFormatException e) {
            Log.d(AppConstants.LOG_TAG, "Invalid UID line: " + line);
            return;
        }

        String label = fields[5];

        Set<String> s = uidToLabels.get(uid);
        // The first label is kept in an immutable singleton set, so the second label forces a copy
        // into a HashSet. From then on the stored set is that HashSet and is added to in place.
        if (s == null) {
            s = Collections.singleton(label);
            uidToLabels.put(uid, s);
        } else if (s.size() == 1){
            s = new HashSet<>(s);
            s.add(label);
            uidToLabels.put(uid, s);
        } else {
            // s.size() > 1
            s.add(label);
        }
        labelToUid.put(label, uid);
    }

    /**
     * Returns null for a label that never appeared in a parsed line.
     */
    public Integer getUid(String bucket) {
        return labelToUid.get(bucket);
    }
}
