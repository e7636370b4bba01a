/*
 * Plots each HistorySeries bin's screen value as one column series. Columns are colored from an
 * optional ProcessSampleSeries indexed by the same column numbers.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.ProcessSampleSeries;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

/**
 * Column height is the bin's screen value on a 0 to 1000 scale. The legend labels 500 as 50%
 * and 1000 as 100%.
 */
public class DataUsagePlotSource implements ColumnData {

    private final HistorySeries samples;
    private final MeterColors colors;
    private final ProcessSampleSeries processes;

    public DataUsagePlotSource(HistorySeries samples, ProcessSampleSeries processes, MeterColors colors) {
        this.samples = samples;
        this.processes = processes;
        this.colors = colors;
    }

    public static LabeledPlotData createLegend(Context context) {
        MarkerYAxis plotData = new MarkerYAxis();
        plotData.add(500f, "50%");
        plotData.add(1000f, "100%");
        return plotData;
    }

    @Override
    public int getColor(int columnIndex, int seriesIndex, float value) {
        // When processes is null, every column uses the display color. Otherwise a foreground
        // value above 500 switches to the foreground color, so exactly 500 stays display-colored.
        // processes.samples must be at least as long as samples.bins.
        if (processes != null && processes.samples[columnIndex].foreground > 500) {
            return colors.foregroundUsageColor;
        }
        return colors.displayColor;
    }

    @Override
    public int getColumnCount() {
        return samples.bins.length;
    }

    @Override
    public float getMaximum() {
        return 1000f;
    }

    @Override
    public float getMinimum() {
        return 0f;
    }
    
    @Override
    public float getBaseline() {
        return 0f;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public float getValue(int columnIndex, int seriesIndex) {
        // screen is returned unscaled, so its range must match the 0 to 1000 bounds from
        // getMaximum.
        return samples.bins[columnIndex].screen;
    }
}
