/*
 * Draws a flat full-height strip with one column per HistorySeries bin, in which only the color
 * carries information: foreground use of an optional process first, then screen state.
 */
package nextapp.sp.ui.chart;

import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.ProcessSampleSeries;
import nextapp.sp.ui.view.plot.ColumnData;

public class ProcessPlotSource implements ColumnData {

    private final HistorySeries samples;
    private final MeterColors colors;
    private final ProcessSampleSeries processes;

    public ProcessPlotSource(HistorySeries samples, ProcessSampleSeries processes, MeterColors colors) {
        this.samples = samples;
        this.processes = processes;
        this.colors = colors;
    }

    @Override
    public int getColor(int columnIndex, int seriesIndex, float value) {
        // Foreground use takes priority over screen state. A null processes counts as 0, so only a
        // screen value above 500 can move a column off the off color.
        if ((processes == null ? 0 : processes.samples[columnIndex].foreground) > 500) {
            return colors.foregroundUsageFlatOn;
        } else if (samples.bins[columnIndex].screen > 500 ) {
            return colors.displayFlatOn;
        }
        return colors.displayFlatOff;
    }

    @Override
    public int getColumnCount() {
        return samples.bins.length;
    }

    @Override
    public float getMaximum() {
        return 1f;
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
        // Every column has height 1 against a maximum of 1, so the strip fills the plot.
        return 1f;
    }
}
