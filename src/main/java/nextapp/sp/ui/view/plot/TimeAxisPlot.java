/*
 * Turns a time span into tick positions along a plot axis, each given as a fraction of the visible
 * window. The series is empty until computeTicks runs. Each call replaces both the position list
 * and the set of flagged indices with fresh unmodifiable copies, which getValue, getCount and
 * isMajorTick then read. One calendar instance is reused by every call, so concurrent calls would
 * share it.
 */
package nextapp.sp.ui.view.plot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nextapp.sp.util.LongRange;

public class TimeAxisPlot implements PlotData {
    private final Calendar calendar = new GregorianCalendar();
    private List<Float> values = Collections.emptyList();
    private Set<Integer> majorTickIndices = Collections.emptySet();
    private final LongRange source;

    public TimeAxisPlot(LongRange source) {
        this.source = source;
    }

    @Override
    public float getValue(int index) {
        return values.get(index);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public void computeTicks(float rangeStart, float rangeEnd) {
        // rangeEnd acts as a zoom divisor and rangeStart as a 0-to-1 scroll position over the
        // hidden remainder. For a 24 h source, rangeEnd 2 gives a 12 h window, and rangeStart 0.5
        // starts that window 6 h after the source start.
        long range = source.length();
        long subRange = (long) (range / rangeEnd);
        long axisStart = source.start + (long) ((range - subRange) * rangeStart);
        long axisEnd = axisStart + subRange;

        // Round down to the hour, then to the start of the day.
        long referenceStart = axisStart - (axisStart % 3600000L);
        calendar.setTimeInMillis(referenceStart);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // Ticks are laid out from this local day start, so they fall at the same clock times
        // whichever window is shown.
        referenceStart = calendar.getTimeInMillis();

        long majorTicksIntervalMillis = TimeIntervals.getMajorInterval(subRange);
        long minorTicksIntervalMillis = TimeIntervals.getMinorInterval(subRange);

        List<Float> values = new ArrayList<Float>();
        Set<Integer> majorTickIndices = new HashSet<Integer>();
        for (long time = referenceStart; time < axisEnd; time += majorTicksIntervalMillis) {
            // Position as a fraction of the window: a tick 3 h into a 12 h window gives 0.25.
            // Ticks at or before the window start are not stored.
            float v = (float) (time - axisStart) / (float) subRange;
            if (v > 0f) {
                values.add(v);
            }

            // Ticks whose distance from the reference is a whole multiple of the minor interval
            // are flagged by the index of the last stored position.
            if ((time - referenceStart) % minorTicksIntervalMillis == 0) {
                majorTickIndices.add(values.size() - 1);
            }
        }

        this.values = Collections.unmodifiableList(values);
        this.majorTickIndices = Collections.unmodifiableSet(majorTickIndices);
    }

    @Override
    public boolean isMajorTick(int index) {
        return majorTickIndices.contains(index);
    }
}
