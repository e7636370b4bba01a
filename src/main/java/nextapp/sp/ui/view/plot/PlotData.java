/*
 * Indexed float series whose tick positions are rebuilt for a chosen visible range.
 */
package nextapp.sp.ui.view.plot;

public interface PlotData {
    float getValue(int index);
    int getCount();
    void computeTicks(float rangeStart, float rangeEnd);
    boolean isMajorTick(int index);
}
