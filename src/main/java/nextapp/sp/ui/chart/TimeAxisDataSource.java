/*
 * Plots each HistorySeries bin's cpuMhz as a single series. The chart's lower bound and baseline
 * are the minimum CPU frequency, and its upper bound is the maximum, both read from static fields
 * of CpuFrequencyMonitor. createTimeAxis builds frequency markers from those same fields, so the
 * bounds must be set before the data source or the axis is used.
 */
package nextapp.sp.ui.chart;

import nextapp.sp.hardware.CpuFrequencyMonitor;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.LabeledPlotData;
import nextapp.sp.ui.view.plot.MarkerYAxis;

public class TimeAxisDataSource implements ColumnData {
    
    private final HistorySeries data;
    private final MeterColors settings;
    
    public TimeAxisDataSource(HistorySeries data, MeterColors settings) {
        super();
        this.data = data;
        this.settings = settings;
    }

    @Override
    public int getColor(int index, int series, float value) {
        return settings.processorBaseColor;
    }

    @Override
    public int getColumnCount() {
        return data.bins.length;
    }

    @Override
    public float getMaximum() {
        return CpuFrequencyMonitor.maxFreqMhz;
    }

    @Override
    public float getMinimum() {
        return CpuFrequencyMonitor.minFreqMhz;
    }

    @Override
    public float getBaseline() {
        return CpuFrequencyMonitor.minFreqMhz;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public float getValue(int index, int series) {
        return data.bins[index].cpuMhz;
    }
    
    /**
     * Steps through frequencies from 0 in 500 or 1000 increments and keeps only those within the
     * frequency range. A marker gets a text label only if it sits more than half a step above the
     * minimum. Example: with min 300 and max 2000, the range of 1700 selects step 500. Zero is
     * skipped, 500 is unlabeled because 200 is not above 250, and 1000, 1500 and 2000 are labeled.
     */
    public LabeledPlotData createTimeAxis() {
        MarkerYAxis axis = new MarkerYAxis();
        int step;
        if (CpuFrequencyMonitor.maxFreqMhz - CpuFrequencyMonitor.minFreqMhz < 3000) {
            step = 500;
        } else {
            step = 1000;
        }
        for (int freq = 0; freq <= CpuFrequencyMonitor.maxFreqMhz; freq += step) {
            if (freq < CpuFrequencyMonitor.minFreqMhz || freq > CpuFrequencyMonitor.maxFreqMhz) {
                continue;
            }
            boolean label = ((freq - CpuFrequencyMonitor.minFreqMhz) > (step / 2));
            axis.add(freq, label ? String.valueOf(freq) : "");
        }
        return axis;
    }
}
