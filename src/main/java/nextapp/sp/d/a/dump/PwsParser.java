/*
 * Holds only the last "pws" line seen, overwriting it on each call, and parses that line's fifth
 * field as an integer when getValue is asked.
 */
package nextapp.sp.d.a.dump;

import nextapp.sp.battery.BatteryStatsItem;

public class PwsParser extends BatteryStatsItem {
    private String line;

    public PwsParser() {
        super("pws");
    }

    public int getValue() {
        String fields[] = splitFields(line);
        if (fields == null) {
            return -1;
        }

        // Index 4 needs at least five fields; any failure here or in parsing yields -1.
        if (fields.length <= 4) {
            return -1;
        }

        try {
            return Integer.parseInt(fields[4]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void parseLine(String line) {
        this.line = line;
    }
}
