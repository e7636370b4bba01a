/*
 * Turns a HistorySeries into ColumnData for a one-series battery charge chart on a 0 to 100 scale,
 * with one column per bin. Each column's height is the bin's batteryLevel divided by ten. Each
 * column's color is one of five bands from the shared MeterColors battery palette. The static
 * legend builders return y-axis markers that match that scale.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class BatteryChargePlotSource implements ColumnData {

    private final HistorySeries samples;
    private final MeterColors colors;

    public BatteryChargePlotSource(HistorySeries samples, MeterColors colors) {
        this.samples = samples;
        this.colors = colors;
    }

    public static LabeledPlotData createLegend(Context context) {
        MarkerYAxis plotData = new MarkerYAxis();
        plotData.add(25f, "25%");
        plotData.add(50f, "50%");
        plotData.add(75f, "75%");
        plotData.add(100f, "100%");
        return plotData;
    }

    public static LabeledPlotData createShortLegend(Context context) {
        MarkerYAxis plotData = new MarkerYAxis();
        plotData.add(50f, "50%");
        plotData.add(100f, "100%");
        return plotData;
    }

    @Override
    public int getColor(int columnIndex, int seriesIndex, float value) {
        // Each threshold belongs to the band below it: a value of 75 gets index 3 and 76 gets
        // index 4, while 10 or less, including 0, gets index 0.
        if (value > 75f) {
            return colors.batteryChargeColors[4];
        } else if (value > 50f) {
            return colors.batteryChargeColors[3];
        } else if (value > 25f) {
            return colors.batteryChargeColors[2];
        } else if (value > 10f) {
            return colors.batteryChargeColors[1];
        } 
        return colors.batteryChargeColors[0];
    }

    @Override
    public int getColumnCount() {
        return samples.bins.length;
    }

    @Override
    public float getMaximum() {
        return 100f;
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
        // Dividing by ten puts the level on the 0 to 100 axis, so a stored 875 plots as 87.5.
        return samples.bins[columnIndex].batteryLevel / 10f;
    }
}
