/*
 * Column plot model over the overall CPU load history, on a fixed 0 to 1000 scale, with at most
 * 120 samples.
 */
package nextapp.sp.ui.view.process;

import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.ui.view.meter.ColumnPlot;

public class ProcessorHistoryData extends ColumnPlot.BaseDataModel {
    private final int sampleCount;

    public ProcessorHistoryData(int sampleCount) {
        this.sampleCount = Math.min(sampleCount, 120);
    }

    @Override
    public float getMax() {
        return 1000;
    }

    @Override
    public float getValue(int index) {
        // Index 0 reads the sample sampleCount back, and the last index reads the newest.
        return CpuInfo.usageTracker.overallStats.getHistoricalLoad(sampleCount - index);
    }

    @Override
    public float getMin() {
        return 0;
    }

    @Override
    public float getThreshold() {
        return 0;
    }

    @Override
    public int getCount() {
        return sampleCount;
    }
}
