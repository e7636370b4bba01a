/*
 * Builds stacked CPU-usage columns from a HistorySeries, with one series per process sample series
 * and a final series for the CPU remaining after them. For each bin, the constructor turns every
 * non-null item's load into the cpu value's units and subtracts it, storing the clamped remainder.
 * getValue repeats the same conversion for item series, so items and the remainder stack to the
 * bin's cpu total. The compact flag lowers the maximum from 1000 to 250, and createPercentAxis
 * supplies matching markers.
 */
package nextapp.sp.ui.chart;

import android.content.Context;

import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.ProcessSampleSeries;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class PercentDataSource implements ColumnData {

    private final HistorySeries records;
    private final int fallbackColor;
    private final int[] colors;
    /**
     * Items are public, so callers can see which process series each color index refers to. Null
     * input is stored as an empty array.
     */
    public final ProcessSampleSeries[] items;
    private final float[] adjustedValues;
    private final boolean compact;

    public PercentDataSource(HistorySeries records, ProcessSampleSeries[] items,
            MeterColors settings, boolean compact) {
        // processorBaseColor colors the remainder, and processorAppColors colors the process
        // series.
        this(records, items, settings.processorBaseColor, settings.processorAppColors, compact);
    }

    public PercentDataSource(HistorySeries records, ProcessSampleSeries[] items,
            int fallbackColor, int[] colors, boolean compact) {
        super();
        this.records = records;
        this.fallbackColor = fallbackColor;
        this.colors = colors;
        this.compact = compact;
        // With no items, the chart is a single series of raw cpu, and adjustedValues stays null.
        if (items == null) {
            this.items = new ProcessSampleSeries[0];
            adjustedValues = null;
        } else {
            this.items = items;
            adjustedValues = new float[records.bins.length];
            for (int i = 0; i < adjustedValues.length; i++) {
                float currentValue = records.bins[i].cpu;
                for (ProcessSampleSeries item : items) {
                    if (item != null) {
                        // Item load is scaled to the bin width and by 1000 so it shares units with
                        // cpu before being subtracted.
                        currentValue -=
                                1000f
                                        * CpuInfo.scaleLoad(item.samples[i].load, records.binWidth);
                    }
                }
                // Clamped at zero so item loads larger than cpu leave an empty remainder
                // column, not a negative one.
                adjustedValues[i] = Math.max(0f, currentValue);
            }
        }
    }

    public static LabeledPlotData createBasicPercentAxis(Context context) {
        MarkerYAxis axis = new MarkerYAxis();
        // This marker at 0 carries a null label, so it sits on the baseline with no text.
        axis.add(0f, null);
        axis.add(100f, "10%");
        axis.add(200f, "20%");
        return axis;
    }

    public static LabeledPlotData createPercentAxis(Context context, boolean compactLayout) {
        MarkerYAxis axis = new MarkerYAxis();
        boolean compact = compactLayout;
        // In compact layout the markers run from 50 to 200, under the compact maximum of 250. The
        // full layout stops at 750, under 1000.
        if (compact) {
            axis.add(50f, "5%");
            axis.add(100f, "10%");
            axis.add(150f, "15%");
            axis.add(200f, "20%");
        } else {
            axis.add(250f, "25%");
            axis.add(500f, "50%");
            axis.add(750f, "75%");
        }
        return axis;
    }

    @Override
    public int getColor(int index, int series, float value) {
        if (series < items.length) {
            // Series i takes colors[i % colors.length]. The remainder series at items.length takes
            // fallbackColor.
            return colors[series % colors.length];
        }
        return fallbackColor;
    }

    @Override
    public int getColumnCount() {
        return records.bins.length;
    }

    @Override
    public float getMaximum() {
        return compact ? 250 : 1000f;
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
        return items.length + 1;
    }

    @Override
    public float getValue(int index, int series) {
        // Without items, the series index is ignored and the bin's cpu value is plotted directly.
        if (items.length == 0) {
            return records.bins[index].cpu;
        } else {
            if (series == items.length) {
                return adjustedValues[index];
            } else if ((series < items.length) && (items[series] != null)) {
                // This uses the same conversion as the constructor, so stacked item columns plus
                // the remainder add up to the bin's cpu value whenever the remainder is not
                // clamped.
                return 1000f * CpuInfo.scaleLoad(items[series].samples[index].load, records.binWidth);
            }
            // A null item slot plots as an empty column.
            return 0f;
        }
    }
}
