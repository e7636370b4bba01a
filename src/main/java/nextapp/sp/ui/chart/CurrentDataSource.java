/*
 * Supplies stacked column data for a current chart built from a SampleHistogram's integer powerUse
 * values, one column per bucket. There is one series per overlay, followed by a remainder series.
 * The constructor subtracts every non-null overlay's powerUse from the base value for each bucket
 * and clamps the result at zero. getValue then picks an overlay value or that remainder and
 * multiplies it by 30, so it reaches the axis scale, whose top marker, 800000, is also getMaximum.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import nextapp.sp.history.PowerEntry;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class CurrentDataSource implements ColumnData {

    private final SampleHistogram data;
    private final int fallbackColor;
    private final int[] colors;
    private final SampleHistogram[] overlays;
    private final int[] adjustedValues;

    public CurrentDataSource(SampleHistogram data, SampleHistogram[] overlays,
            MeterColors settings) {
        // processorBaseColor colors the remainder series, and processorAppColors supplies the
        // overlay palette.
        this(data, overlays, settings.processorBaseColor, settings.processorAppColors);
    }

    public CurrentDataSource(SampleHistogram data, SampleHistogram[] overlays, int fallbackColor,
            int[] colors) {
        super();
        this.data = data;
        this.fallbackColor = fallbackColor;
        this.colors = colors;
        // With no overlays, the series count is 1 and getValue plots raw powerUse. The null
        // adjustedValues array is never read in that case.
        if (overlays == null) {
            this.overlays = new SampleHistogram[0];
            adjustedValues = null;
        } else {
            this.overlays = overlays;
            adjustedValues = new int[data.buckets.length];
            for (int i = 0; i < adjustedValues.length; i++) {
                int currentValue = data.buckets[i].powerUse;
                for (SampleHistogram overlay : overlays) {
                    if (overlay != null) {
                        // Overlay buckets are indexed in step with data, so each overlay must hold
                        // at least data.buckets.length entries.
                        currentValue -= overlay.buckets[i].powerUse;
                    }
                }
                // An overlay total larger than the base value leaves an empty remainder, not a
                // negative column.
                adjustedValues[i] = Math.max(0, currentValue);
            }
        }
    }

    public static LabeledPlotData createCurrentAxis(Context context) {
        MarkerYAxis axis = new MarkerYAxis();
        axis.add(200000f, "200mA");
        axis.add(400000f, "400mA");
        axis.add(600000f, "600mA");
        axis.add(800000f, "800mA");
        return axis;
    }

    public static LabeledPlotData createShortCurrentAxis(Context context) {
        MarkerYAxis axis = new MarkerYAxis();
        axis.add(400000f, "400mA");
        axis.add(800000f, "800mA");
        return axis;
    }

    @Override
    public int getColor(int index, int series, float value) {
        // Overlay series index the palette modulo its length. The trailing remainder series uses
        // fallbackColor.
        if (series < overlays.length) {
            return colors[series % colors.length];
        }
        return fallbackColor;
    }

    @Override
    public int getColumnCount() {
        return data.buckets.length;
    }

    @Override
    public float getMaximum() {
        return 800000f;
    }

    @Override
    public float getBaseline() {
        return 0f;
    }

    @Override
    public float getMinimum() {
        return 0f;
    }

    @Override
    public int getSeriesCount() {
        return overlays.length + 1;
    }

    @Override
    public float getValue(int index, int series) {

        int currentValue;
        if (overlays.length == 0) {
            PowerEntry item = data.buckets[index];
            currentValue = item.powerUse;
        } else {
            if (series == overlays.length) {
                currentValue = adjustedValues[index];
            } else if ((series < overlays.length) && (overlays[series] != null)) {
                currentValue = overlays[series].buckets[index].powerUse;
            } else {
                // A null overlay, or a series past the remainder, returns 0 directly and skips the
                // scaling.
                return 0f;
            }
        }
        // Example: powerUse 10000 times 30 is 300000, which falls between the "200mA" and "400mA"
        // markers.
        return currentValue * 30f;
    }
}
