/*
 * Keeps one horizontal scroll position and zoom for a group of plots and copies them to every
 * registered Plottable whenever they change, so the plots pan and zoom together. Plots sit in a
 * LinkedHashSet, so they are updated in the order added and adding one twice has no extra effect.
 * After each change the single Listener, if set, gets the new values with the caller's doUpdate
 * flag; ZoomPanLayout drives the scroll and zoom setters from touch gestures.
 */
package nextapp.sp.ui.view.plot;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlotManager {
    private float scrollPosition = 0.5f;
    private float zoom = 1;
    private float maxZoom = 200;

    private PlotData xAxis;

    private Listener listener;

    private final Set<Plottable> plots = new LinkedHashSet<>();

    /**
     * Lowering the limit below the current zoom pulls the zoom down to it and notifies the
     * listener with doUpdate false.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        if (zoom > maxZoom) {
            setZoom(maxZoom, false);
        }
    }

    /**
     * Unlike setZoom, neither value is clamped here; this is also the only setter that recomputes
     * the shared x-axis ticks.
     */
    public void setViewport(float scrollPosition, float zoom, boolean doUpdate) {
        this.scrollPosition = scrollPosition;
        this.zoom = zoom;
        Iterator<Plottable> iii = plots.iterator();
        while (iii.hasNext()) {
            Plottable p = iii.next();
            p.setHorizontalScrollPosition(scrollPosition);
            p.setHorizontalZoom(zoom);
        }
        if (xAxis != null) {
            xAxis.computeTicks(scrollPosition, zoom);
        }
        notifyListener(doUpdate);
    }

    public void setScrollPosition(float scrollPosition, boolean doUpdate) {
        this.scrollPosition = scrollPosition;
        Iterator<Plottable> iii = plots.iterator();
        while (iii.hasNext()) {
            Plottable p = iii.next();
            p.setHorizontalScrollPosition(scrollPosition);
        }
        notifyListener(doUpdate);
    }

    /**
     * A new plot receives the current zoom, scroll and x-axis at once, so it matches plots added
     * earlier.
     */
    public void addPlot(Plottable p) {
        plots.add(p);
        p.setHorizontalZoom(zoom);
        p.setHorizontalScrollPosition(scrollPosition);
        p.setXAxis(xAxis);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setXAxis(PlotData xAxis) {
        this.xAxis = xAxis;

        Iterator<Plottable> iii = plots.iterator();
        while (iii.hasNext()) {
            Plottable p = iii.next();
            p.setXAxis(xAxis);
        }
    }

    protected void notifyListener(boolean doUpdate) {
        if (listener != null) {
            listener.onViewportChanged(scrollPosition, zoom, doUpdate);
        }
    }

    /**
     * The iterator's remove is unsupported, so callers cannot change the plot set through it.
     */
    public Iterator<Plottable> plotIterator() {
        return Collections.unmodifiableSet(plots).iterator();
    }

    public void setZoom(float zoom, boolean doUpdate) {
        // Zoom is held between 1 and maxZoom; with maxZoom 200, a request of 500 becomes 200 and
        // 0.5 becomes 1.
        this.zoom = Math.max(1, Math.min(zoom, maxZoom));
        Iterator<Plottable> iii = plots.iterator();
        while (iii.hasNext()) {
            Plottable p = iii.next();
            p.setHorizontalZoom(this.zoom);
        }
        notifyListener(doUpdate);
    }

    public float getScrollPosition() {
        return scrollPosition;
    }

    public float getZoom() {
        return zoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public interface Listener {
        public void onViewportChanged(float scrollPosition, float zoom, boolean doUpdate);
    }
}
