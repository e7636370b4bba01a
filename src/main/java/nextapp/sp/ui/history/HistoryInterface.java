/*
 * Contract between history pages and their host: the shown time window, when the host was
 * attached, and shared lazily built data stores.
 */
package nextapp.sp.ui.history;

import nextapp.sp.process.PackageRegistry;
import nextapp.sp.ui.chart.MeterModel;
import nextapp.sp.util.LongRange;

public interface HistoryInterface {
    void setRange(LongRange range, boolean fixedRange);

    long getCreationTime();

    LongRange getRange();

    boolean isRangeSet();

    MeterModel getHistoryStore();

    PackageRegistry getStatsDatabase();
}
