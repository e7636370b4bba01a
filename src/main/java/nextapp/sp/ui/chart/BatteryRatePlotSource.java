/*
 * Turns a HistorySeries into a two-series ColumnData chart of battery rate. Series 0 is a constant
 * strip at -6, below the zero baseline, colored by whether the bin's charging value is above 50.
 * Series 1 is the absolute rate. It takes a charge color when the rate is positive and otherwise a
 * color banded by how fast the battery drains. The -6 minimum leaves room for the strip, and the
 * legend marks 0, 30 and 60.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class BatteryRatePlotSource implements ColumnData {

    private final HistorySeries samples;
    private final MeterColors colors;

    public BatteryRatePlotSource(HistorySeries samples, MeterColors colors) {
        this.samples = samples;
        this.colors = colors;
    }

    public static LabeledPlotData createLegend(Context context) {
        MarkerYAxis plotData = new MarkerYAxis();
        plotData.add(0f, null);
        plotData.add(30f, "30%");
        plotData.add(60f, "60%");
        return plotData;
    }

    @Override
    public int getColor(int columnIndex, int seriesIndex, float value) {
        switch (seriesIndex) {
        case 0:
            if (samples.bins[columnIndex].charging > 50) {
                return colors.batteryRateCharging;
            }
            return colors.batteryRateDischarging;
        case 1:
            float chargeRate = samples.bins[columnIndex].rate;
            if (chargeRate > 0f) {
                return colors.batteryRateChargeColor;
            }
            // A rate of zero or below is negated so the bands compare magnitudes, and a faster
            // drain picks a lower palette index: -50 becomes 50 and gets index 0, while -10 and 0
            // get index 4.
            chargeRate = -chargeRate;
            if (chargeRate > 45f) {
                return colors.batteryChargeColors[0];
            } else if (chargeRate > 35f) {
                return colors.batteryChargeColors[1];
            } else if (chargeRate > 25f) {
                return colors.batteryChargeColors[2];
            } else if (chargeRate > 15f) {
                return colors.batteryChargeColors[3];
            } 
            return colors.batteryChargeColors[4];
        }
        // Only series 0 and 1 exist, matching getSeriesCount, so any other index throws.
        throw new IllegalArgumentException(String.valueOf(seriesIndex));
    }

    @Override
    public int getColumnCount() {
        return samples.bins.length;
    }

    @Override
    public float getMaximum() {
        return 60f;
    }

    @Override
    public float getMinimum() {
        return -6f;
    }
    
    @Override
    public float getBaseline() {
        return 0f;
    }

    @Override
    public int getSeriesCount() {
        return 2;
    }

    @Override
    public float getValue(int columnIndex, int seriesIndex) {
        switch (seriesIndex) {
        case 0:
            return -6f;
        case 1:
            // Charging and discharging both plot upward; the sign of the rate only changes the
            // color chosen in getColor.
            return Math.abs(samples.bins[columnIndex].rate);
        }
        throw new IllegalArgumentException(String.valueOf(seriesIndex));
    }
}
