/*
 * Column plot model over CPU frequency history, scaled between the monitor's minimum and maximum,
 * with the threshold at the minimum and at most 120 samples.
 */
package nextapp.sp.ui.view.process;

import nextapp.sp.hardware.CpuFrequencyMonitor;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.ui.view.meter.ColumnPlot;

public class ScaledHistoryData extends ColumnPlot.BaseDataModel {
    private final int sampleCount;

    public ScaledHistoryData(int sampleCount) {
        this.sampleCount = Math.min(sampleCount, 120);
    }

    @Override
    public float getMax() {
        return CpuFrequencyMonitor.maxFreqMhz;
    }

    @Override
    public float getValue(int index) {
        // Divided by 1000 before it is plotted against the min and max bounds. Index 0 reads the
        // sample sampleCount back.
        return CpuInfo.monitor.getHistoricalFrequency(sampleCount - index) / 1000;
    }

    @Override
    public float getMin() {
        return CpuFrequencyMonitor.minFreqMhz;
    }

    @Override
    public float getThreshold() {
        return CpuFrequencyMonitor.minFreqMhz;
    }

    @Override
    public int getCount() {
        return sampleCount;
    }
}
