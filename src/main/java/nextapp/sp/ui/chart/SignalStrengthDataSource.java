/*
 * Plots one column per HistorySeries bin, showing that bin's maxLevel in a single color. Both the
 * minimum and the baseline are -100 and the maximum is -55, so columns rise from -100 toward the
 * peak level. The static axis marks -65 and -85 inside that range.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class SignalStrengthDataSource implements ColumnData {

    private final HistorySeries data;
    private final MeterColors settings;

    public SignalStrengthDataSource(HistorySeries data, MeterColors settings) {
        this.data = data;
        this.settings = settings;
    }

    public static LabeledPlotData createSignalAxis(Context context) {
        MarkerYAxis axis = new MarkerYAxis();
        axis.add(-65f, "-65dBm");
        axis.add(-85f, "-85dBm");
        return axis;
    }

    @Override
    public int getColor(int index, int series, float value) {
        // Every column uses wifiSignalColor, whatever its index or value.
        return settings.wifiSignalColor;
    }

    @Override
    public int getColumnCount() {
        return data.bins.length;
    }

    @Override
    public float getMaximum() {
        return -55f;
    }

    @Override
    public float getBaseline() {
        // The baseline sits at the minimum, so a level of -75 draws a column 25 units tall above
        // the chart floor.
        return -100f;
    }

    @Override
    public float getMinimum() {
        return -100f;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public float getValue(int index, int series) {
        return data.bins[index].maxLevel;
    }
}
