package nextapp.sp.ui.chart;

import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.view.plot.ColumnData;

/**
 * Feeds a two-series chart from a HistorySeries. Series 0 is a fixed-height strip below the
 * baseline that is colored only for bins with a high screen value. Series 1 plots each bin's cpu
 * value up to a maximum of 250. getMinimum and the strip's value share one constant, so the strip
 * exactly fills the space below zero.
 */
public class LevelDataSource implements ColumnData {

    /**
     * This quarter-scale constant sets both the strip height and the chart minimum: 100 / 4 gives
     * -25.
     */
    private static final float S_CURRENT_SCALE = 100f;

    private final HistorySeries data;
    private final MeterColors settings;

    public LevelDataSource(HistorySeries data, MeterColors settings) {
        super();
        this.data = data;
        this.settings = settings;
    }

    @Override
    public int getColor(int index, int series, float value) {
        if (series == 0) {
            if (data.bins[index].screen > 500) {
                return settings.displayFlatOn;
            }
            // 0 is a fully transparent ARGB color, so the strip only shows for bins whose
            // screen value exceeds 500.
            return 0;
        }
        // Series 1, the cpu columns, always uses the processor base color.
        return settings.processorBaseColor;
    }

    @Override
    public int getColumnCount() {
        return data.bins.length;
    }

    @Override
    public float getMaximum() {
        return 250f;
    }

    @Override
    public float getBaseline() {
        return 0f;
    }

    @Override
    public float getMinimum() {
        // The negative minimum reserves room below the baseline for the series-0 strip.
        return -S_CURRENT_SCALE / 4f;
    }

    @Override
    public int getSeriesCount() {
        return 2;
    }

    @Override
    public float getValue(int index, int series) {

        // Series 0 is a marker strip drawn below the baseline.
        if (series == 0) {
            return -S_CURRENT_SCALE / 4f;
        }

        return data.bins[index].cpu;
    }
}
