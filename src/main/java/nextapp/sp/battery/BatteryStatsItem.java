package nextapp.sp.battery;

/**
 * A data provider for battery stats that may be used to retrieve specific
 * items of data.
 */
public abstract class BatteryStatsItem {
    
    public final String key;
    
    protected BatteryStatsItem(String key) {
        this.key = key;
    }

    protected abstract void parseLine(String line);
    
    /**
     * String.split drops trailing empty fields, so "a,b,," gives two fields.
     */
    protected String[] splitFields(String line) {
        // FIXME: Use something better.
        return line.split(",");
    }
}
