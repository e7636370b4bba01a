/*
 * Converts the PlotManager's zoom factor and scroll position into absolute time ranges between a
 * fixed start and end, and converts ranges back into a viewport. Visible-range changes are
 * forwarded to an optional TimeRangeView.
 */
package nextapp.sp.ui.chart;

import nextapp.sp.ui.view.plot.PlotManager;
import nextapp.sp.util.LongRange;

public class ZoomablePlot extends PlotManager {
    private final long end;
    private TimeRangeView listener2;
    private final long span;
    private final long start;

    public ZoomablePlot(long start, long end) {
        super();
        this.start = start;
        this.end = end;
        this.span = end - start;
        // The maximum zoom is twice the span in hours, so a 24-hour span allows zoom 48, which
        // shows 30 minutes.
        setMaxZoom(span * 2L / 3600000L);
    }

    public LongRange getVisibleRange() {
        float zoom = getZoom();
        float position = getScrollPosition();

        // Zoom 1 shows the whole span, and a position from 0 to 1 slides the window across the
        // rest of it. A 24-hour span at zoom 4 shows 6 hours, and position 0.5 starts that window
        // (24 - 6) * 0.5 = 9 hours after start.
        long span = (long) (this.span / zoom);
        long startPosition = start + (long) ((this.span - span) * position);
        return new LongRange(startPosition, startPosition + span);
    }

    public void zoomHours(int hours) {
        // The window always ends at end, so zoomHours(6) shows the last six hours.
        setVisibleRange(new LongRange(end - (hours * 3600000L), end), true);
    }

    public void setVisibleRange(LongRange range, boolean notify) {
        float visibleSpan = range.length();
        float zoom = visibleSpan / span;

        // A range at least as long as the span resets to the whole span at position 0.5 and
        // returns without calling the listener.
        if (zoom >= 1) {
            setViewport(0.5f, 1, false);
            return;
        }

        // This reverses getVisibleRange: position is the start offset as a fraction of the free
        // span, and the zoom ratio is inverted into a factor above 1.
        float position = (range.start - start) / (span - visibleSpan);

        zoom = 1 / zoom;

        setViewport(position, zoom, false);

        if (listener2 != null) {
            listener2.setRange(range, notify);
        }
    }

    public void setListener(TimeRangeView listener) {
        listener2 = listener;
    }

    @Override
    protected void notifyListener(boolean notify) {
        super.notifyListener(notify);

        if (listener2 != null) {
            // Viewport changes made through the plot reach the listener with notify false.
            listener2.setRange(getVisibleRange(), false);
        }
    }

}
