/*
 * Maps a checkin line identifier to a fresh parser for the four supported identifiers, and returns
 * null for any other key, including null, so that BatteryStats drops those lines.
 */
package nextapp.sp.battery;

import nextapp.sp.d.a.dump.PwiParser;
import nextapp.sp.d.a.dump.PwsParser;
import nextapp.sp.d.a.dump.UidParser;
import nextapp.sp.d.a.dump.WlParser;

public final class BatteryStatsFactory {
    
    public static synchronized BatteryStatsItem create(String key) {
        if ("pws".equals(key)) {
            return new PwsParser();
        } else if ("uid".equals(key)) {
            return new UidParser();
        } else if ("pwi".equals(key)) {
            return new PwiParser();
        } else if ("wl".equals(key)) {
            return new WlParser();
        } else {
            return null;
        }
    }
}
