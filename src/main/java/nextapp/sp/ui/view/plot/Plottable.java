/*
 * Receives the shared horizontal scroll, zoom and x-axis that PlotManager pushes to each
 * registered plot.
 */
package nextapp.sp.ui.view.plot;

public interface Plottable {
    public void setXAxis(PlotData xAxis);

    public void setHorizontalZoom(float zoom);

    public void setHorizontalScrollPosition(float scrollPosition);
}
