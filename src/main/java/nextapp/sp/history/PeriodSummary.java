/*
 * Summarizes stored foreground time between start and end from HistoryStore's per-process summary.
 * The entry with a null process name is split off as the baseline. Every entry, the baseline
 * included, adds its uid value to totalTime, and activeTime is what remains after the baseline.
 */
package nextapp.sp.history;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nextapp.sp.ApplicationException;

public class PeriodSummary {

    public final long activeTime;
    public final ProcessId baselineEntry;
    public final long baselineTime;
    public final List<ProcessId> entries;
    public final long end;
    public final long start;
    public final long totalTime;

    public PeriodSummary(Context context, long start, long end) throws ApplicationException {
        this.start = start;
        this.end = end;

        HistoryStore hs = new HistoryStore(context);

        List<ProcessId> processEntries;

        try {
            List<ProcessId> results = hs.getForegroundSummary(start, end);
            processEntries = new ArrayList<ProcessId>(results);
        } catch (RecordException e) {
            throw ApplicationException.forDatabase(e);
        }

        ProcessId baseline = null;
        long total = 0;
        for (Iterator<ProcessId> i = processEntries.iterator(); i.hasNext(); ) {
            ProcessId e = i.next();
            total += e.uid;
            // If several entries have a null name, each is removed, but only the last one becomes
            // the baseline.
            if (e.processName == null) {
                i.remove();
                baseline = e;
            }
        }

        this.baselineEntry = baseline;
        this.entries = processEntries;

        totalTime = total;
        // With no baseline entry, activeTime equals totalTime.
        baselineTime = baselineEntry == null ? 0 : baselineEntry.uid;
        activeTime = totalTime - baselineTime;
    }

    public int getType() {
        return 7;
    }
}
