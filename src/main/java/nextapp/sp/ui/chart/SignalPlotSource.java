/*
 * Plots each HistorySeries bin's minLevel as a single column on a -125 to -50 dBm axis, drawn in
 * the cell signal color.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class SignalPlotSource implements ColumnData {

    private final HistorySeries samples;
    private final MeterColors colors;

    public SignalPlotSource(HistorySeries samples, MeterColors colors) {
        this.samples = samples;
        this.colors = colors;
    }

    public static LabeledPlotData createLegend(Context context) {
        MarkerYAxis plotData = new MarkerYAxis();
        plotData.add(-65f, "-65dBm");
        plotData.add(-85f, "-85dBm");
        plotData.add(-105f, "-105dBm");
        return plotData;
    }

    @Override
    public int getColor(int columnIndex, int seriesIndex, float value) {
        return colors.cellSignalColor;
    }

    @Override
    public int getColumnCount() {
        return samples.bins.length;
    }

    @Override
    public float getMaximum() {
        return -50f;
    }

    @Override
    public float getMinimum() {
        return -125f;
    }
    
    @Override
    public float getBaseline() {
        // The baseline equals the minimum, so columns grow upward from -125, and a bin at -85
        // fills 40 of the 75 units of range.
        return -125f;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public float getValue(int columnIndex, int seriesIndex) {
        // minLevel is not clamped here, so values outside -125 to -50 go beyond the axis bounds.
        return samples.bins[columnIndex].minLevel;
    }
}
