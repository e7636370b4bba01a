/*
 * Plots one series of load values from a HistorySeries: each bin becomes a column equal to its
 * load divided by 1000, minus a fixed offset. The chart runs from 0 to 5. The matching axis places
 * markers at whole numbers 1 through 5, and every column uses the processor base color.
 */
package nextapp.sp.ui.chart;

import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class IndexDataSource implements ColumnData {

    private final HistorySeries data;
    /**
     * Only processorBaseColor is read from these settings.
     */
    private final MeterColors settings;

    /**
     * Offset subtracted from each plotted value.
     */
    private final int offset;

    public IndexDataSource(HistorySeries data, int offset, MeterColors settings) {
        super();
        this.data = data;
        this.settings = settings;
        this.offset = offset;
    }

    public static LabeledPlotData createIndexAxis() {
        MarkerYAxis axis = new MarkerYAxis();
        // This adds five markers, 1 to 5, each labeled with its own number, so they match
        // getMaximum's range.
        for (int i = 1; i <= 5; i++) {
            axis.add(i, String.valueOf(i));
        }
        return axis;
    }

    @Override
    public int getColor(int index, int series, float value) {
        return settings.processorBaseColor;
    }

    @Override
    public int getColumnCount() {
        // There is one column per history bin, so getValue's index must stay below bins.length.
        return data.bins.length;
    }

    @Override
    public float getMaximum() {
        return 5f;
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
    public float getValue(int index, int series) {
        // With load 3500 and offset 2, the value plotted is 1.5. Results below 0 fall under
        // the minimum, and results above 5 go past the maximum.
        return (data.bins[index].load / 1000f) - offset;
    }
}
