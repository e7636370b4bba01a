/*
 * Fixed tick layout for plots: three major ticks at 0.25, 0.5 and 0.75, whatever range is passed
 * to computeTicks.
 */
package nextapp.sp.ui.widget;

import nextapp.sp.ui.view.plot.PlotData;

/**
 * A simple configuration-less implementation of PlotData.
 */
public class DefaultPlotStyle implements PlotData {

    public static final PlotData INSTANCE = new DefaultPlotStyle();

    private DefaultPlotStyle() {
    }

    @Override
    public void computeTicks(float minValue, float maxValue) {
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public float getValue(int x) {
        // Positions 0, 1 and 2 map to 0.25, 0.5 and 0.75.
        return 0.25f * (x + 1);
    }

    @Override
    public boolean isMajorTick(int x) {
        return true;
    }

}
