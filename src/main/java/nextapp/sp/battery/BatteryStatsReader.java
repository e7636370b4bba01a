/*
 * Static queries over a loaded BatteryStats; each fetches the parser registered under its
 * identifier, casts it to the concrete parser type the factory creates for that identifier, and
 * reshapes the result. When the parser is absent, the methods return 0, -1 or an empty map
 * depending on the method. Per-uid results are keyed by the label from labelFor, so uids that
 * share a label overwrite one another in the returned map, with the last uid iterated winning.
 */
package nextapp.sp.battery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nextapp.sp.d.a.dump.PwiParser;
import nextapp.sp.d.a.dump.UidParser;
import nextapp.sp.d.a.dump.WlParser;
import nextapp.sp.process.PackageRegistry;

public final class BatteryStatsReader {
    
    public static float getUidTotal(BatteryStats bs) {
        PwiParser pwi = (PwiParser) bs.getParser("pwi");
        if (pwi == null) {
            return 0f;
        }
        return pwi.getUidTotal();
    }
    
    /* TODO: Returning -1 here is a very bad way to indicate failure to read
     * an int.  The caller should deal with the possibility of null instead.
     * Don't propagate poor design.
     */
    public static int getUid(BatteryStats bs, String packageName) {
        UidParser up = (UidParser) bs.getParser("uid");
        if (up == null) {
            return -1;
        }
        Integer ret = up.getUid(packageName);
        if (ret == null) {
            return -1;
        }
        return ret;
    }
    
    /**
     * Prefers the shared user id; otherwise uses "^" plus the package name when the uid has
     * exactly one package, and "#" plus the uid when it has none or several, e.g. uid 10045 with
     * two packages gives "#10045".
     */
    private static String labelFor(PackageRegistry pr, int uid) {
        String label = pr.getSharedUserId(uid);
        if (label == null) {
            Set<String> packageNames = pr.getPackageNames(uid);
            if (packageNames != null && packageNames.size() == 1) {
                label = "^" + packageNames.iterator().next();
            } else {
                label = "#" + uid;
            }
        }
        return label;
    }
    
    public static Map<String, Float> getUidTimes(BatteryStats bs, PackageRegistry pr) {
        PwiParser pwi = (PwiParser) bs.getParser("pwi");
        if (pwi == null) {
            return Collections.emptyMap();
        }
        // The map is presized to the uid count, though label collisions can leave it with fewer
        // entries.
        Set<Integer> uids = pwi.getUids();
        Map<String, Float> ret = new HashMap<String, Float>(uids.size());
        for (Integer uid : uids) {
            String label = labelFor(pr, uid);
            ret.put(label, pwi.getUidTime(uid));
        }
        return ret;
    }
    
    public static float getTotal(BatteryStats bs) {
        PwiParser pwi = (PwiParser) bs.getParser("pwi");
        if (pwi == null) {
            return 0f;
        }
        return pwi.getTotal();
    }
    
    public static float getUidTime(BatteryStats bs, String packageName) {
        // -1 stands for both an unknown package and missing uid data, so callers cannot tell the
        // two apart.
        int uid = getUid(bs, packageName);
        if (uid == -1) {
            return -1;
        }
        // The pwi lookup comes second, so a package with a uid but no pwi data still returns -1.
        PwiParser pwi = (PwiParser) bs.getParser("pwi");
        if (pwi == null) {
            return -1;
        }
        return pwi.getUidTime(uid);
    }
    
    public static Map<String, WakeLockData> getWakeLocks(BatteryStats bs, PackageRegistry pr) {
        WlParser wl = (WlParser) bs.getParser("wl");
        if (wl == null) {
            return Collections.emptyMap();
        }
        Map<Integer, WakeLockData> wakeLocks = wl.getEntries();
        Map<String, WakeLockData> ret = new HashMap<String, WakeLockData>(wakeLocks.size());
        for (Integer uid : wakeLocks.keySet()) {
            String label = labelFor(pr, uid);
            ret.put(label, wakeLocks.get(uid));
        }
        return ret;
    }
    
    /**
     * Labels come straight from the pwi parser; no PackageRegistry mapping is applied.
     */
    public static Map<String, Float> getLabelTimes(BatteryStats bs) {
        PwiParser pwi = (PwiParser) bs.getParser("pwi");
        if (pwi == null) {
            return Collections.emptyMap();
        }
        Map<String, Float> ret = new HashMap<String, Float>();
        Set<String> labels = pwi.getLabels();
        for (String label : labels) {
            ret.put(label, pwi.getLabelTime(label));
        }
        return ret;
    }
    
}
