/*
 * Supplies stacked column data for a charge chart built from a SampleHistogram, one column per
 * bucket. There is one series per overlay histogram, followed by a last series holding what
 * remains of the base value. When overlays are given, the constructor computes that remainder once
 * for each bucket. getValue then returns either an overlay's value or the remainder, scaled by the
 * bucket size. The static axis builders place markers at or below the fixed maximum of 120.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import nextapp.sp.history.PowerEntry;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class ChargeDataSource implements ColumnData {

    private final SampleHistogram data;
    private final int fallbackColor;
    private final int[] colors;
    private final SampleHistogram[] overlays;
    private final float[] adjustedValues;

    public ChargeDataSource(SampleHistogram data, SampleHistogram[] overlays,
            MeterColors settings) {
        // processorBaseColor becomes the remainder color, and processorAppColors becomes the
        // overlay palette.
        this(data, overlays, settings.processorBaseColor, settings.processorAppColors);
    }

    public ChargeDataSource(SampleHistogram data, SampleHistogram[] overlays, int fallbackColor,
            int[] colors) {
        super();
        this.data = data;
        this.fallbackColor = fallbackColor;
        this.colors = colors;
        // A null overlay array is replaced by an empty one, so getSeriesCount returns 1 and
        // getValue reads raw buckets. adjustedValues stays null because it is only read when
        // overlays exist.
        if (overlays == null) {
            this.overlays = new SampleHistogram[0];
            adjustedValues = null;
        } else {
            this.overlays = overlays;
            adjustedValues = new float[data.buckets.length];
            for (int i = 0; i < adjustedValues.length; i++) {
                float currentValue = data.buckets[i].wakeTimeWeighted;
                for (SampleHistogram overlay : overlays) {
                    if (overlay != null) {
                        // Bucket i of every overlay is read here, so each non-null overlay needs
                        // at least as many buckets as data.
                        currentValue -= overlay.buckets[i].wakeTimeWeighted;
                    }
                }
                // Clamping keeps the remainder from going negative: base 5 with overlays 3 and 4
                // gives -2, which is stored as 0.
                adjustedValues[i] = Math.max(0f, currentValue);
            }
        }
    }

    public static LabeledPlotData createChargeAxis(Context context) {
        MarkerYAxis axis = new MarkerYAxis();
        axis.add(30f, "3%");
        axis.add(60f, "6%");
        axis.add(90f, "9%");
        axis.add(120f, "12%");
        return axis;
    }

    public static LabeledPlotData createShortChargeAxis(Context context) {
        MarkerYAxis axis = new MarkerYAxis();
        axis.add(60f, "6%");
        axis.add(120f, "12%");
        return axis;
    }

    @Override
    public int getColor(int index, int series, float value) {
        // Overlay series wrap around the palette: with 3 colors, series 3 reuses colors[0]. The
        // remainder series, at index overlays.length, gets fallbackColor.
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
        return 120f;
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

        float currentValue;

        if (overlays.length == 0) {
            PowerEntry item = data.buckets[index];
            currentValue = item.wakeTimeWeighted;
        } else {
            if (series == overlays.length) {
                currentValue = adjustedValues[index];
            } else if ((series < overlays.length) && (overlays[series] != null)) {
                currentValue = overlays[series].buckets[index].wakeTimeWeighted;
            } else {
                // A null overlay slot still counts as a series but plots as 0.
                currentValue = 0f;
            }
        }

        // The value is normalized by bucket size: 0.6 with a bucketSize of 10 gives 60, which
        // lands on the "6%" marker.
        return currentValue * 1000f / data.bucketSize;
    }
}
