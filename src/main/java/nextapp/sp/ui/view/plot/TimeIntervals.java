package nextapp.sp.ui.view.plot;

/**
 * Interval choices for time axes, in milliseconds. Each tier covers ranges up to and including its
 * bound, and larger ranges get the last interval.
 */
public final class TimeIntervals {
    /**
     * Returns an appropriate interval for drawing major intervals in charts where the given time range is shown.
     * @param timeRange the total time range represented in the resulting chart.
     */
    public static long getMajorInterval(long timeRange) {
        if (timeRange <= 9000000L) {
            return 300000L;
        } else if (timeRange <= 18000000L) {
            return 900000L;
        } else if (timeRange <= 36000000L) {
            return 1800000L;
        } else if (timeRange <= 54000000L) {
            return 3600000L;
        } else if (timeRange <= 72000000L) {
            return 7200000L;
        } else if (timeRange <= 129600000) {
            return 10800000L;
        } else if (timeRange <= 324000000) {
            return 14400000L;
        } else {
            return 21600000L;
        }
    }

    /**
     * Returns an appropriate interval for drawing minor intervals in charts where the given time range is shown.
     * @param timeRange the total time range represented in the resulting chart.
     */
    public static long getMinorInterval(long timeRange) {
        // E.g. a 10,000,000 ms range falls in the third tier and returns 3,600,000.
        if (timeRange <= 4500000L) {
            return 900000L;
        } else if (timeRange <= 9000000L) {
            return 1800000L;
        } else if (timeRange <= 18000000L) {
            return 3600000L;
        } else if (timeRange <= 36000000L) {
            return 7200000L;
        } else if (timeRange <= 54000000L) {
            return 10800000L;
        } else if (timeRange <= 72000000L) {
            return 14400000L;
        } else if (timeRange <= 129600000) {
            return 21600000L;
        } else if (timeRange <= 324000000) {
            return 43200000L;
        } else {
            return 86400000L;
        }
    }
}
