package nextapp.sp.hardware;

import java.io.File;

import nextapp.sp.util.FileValueReader;

public final class Battery {

    private static final boolean hasChargeCounter;

    private static Boolean batteryAvailable;

    static {
        int v = FileValueReader.readIntValue("/sys/class/power_supply/battery/charge_counter", -1);

        // The charge counter is only used if it reports a percentage.
        hasChargeCounter = v >= 0 && v <= 100;
    }

    /**
     * Validates a reported battery level against the level read from sysfs.
     */
    public static int filterLevel(int intendedLevel) {
        if (!isAvailable()) {
            return intendedLevel;
        }
        int l = getLevel();
        // A level of 0 or less, or above 100, yields the sysfs level. Within 10 of sysfs, the
        // sysfs level wins: 55 against 60 gives 60. A larger gap keeps the reported level: 40
        // against 60 gives 40.
        if (intendedLevel > 0) {
            if (intendedLevel > 100) {
                return l;
            }
            if (Math.abs(l - intendedLevel) < 10) {
                return l;
            }
            // else, assume some legit change.
            return intendedLevel;
        }
        return l;
    }

    public static boolean isAvailable() {
        if (batteryAvailable == null) {
            // The check runs once, and its result is cached for the life of the process.
            batteryAvailable = new File("/sys/class/power_supply/battery/").canRead();
        }
        return batteryAvailable;
    }

    public static int getLevel() {
        // The charge counter replaces the capacity when the capacity is out of range,
        // or when the counter is a valid percentage within 10 of the capacity.
        int l = FileValueReader.readIntValue("/sys/class/power_supply/battery/capacity", 0);
        if (hasChargeCounter) {
            int counter = FileValueReader.readIntValue("/sys/class/power_supply/battery/charge_counter", 0);
            if (l <= 0 || l > 100 || counter > 0 && counter <= 100 && Math.abs(counter - l) < 10) {
                l = counter;
            }
        }

        return l;
    }
}
