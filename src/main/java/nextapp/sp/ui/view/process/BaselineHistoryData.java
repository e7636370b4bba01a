/*
 * Column plot model that reads CPU load history and shifts it down by a baseline, on a fixed 0 to
 * 10 scale.
 */
package nextapp.sp.ui.view.process;

import nextapp.sp.hardware.CpuLoad;
import nextapp.sp.ui.view.meter.ColumnPlot;

public class BaselineHistoryData extends ColumnPlot.BaseDataModel {
    private final int sampleCount;
    private final int baseline;

    public BaselineHistoryData(int sampleCount, int baseline) {
        // At most 120 samples are shown, whatever count is requested.
        this.sampleCount = Math.min(sampleCount, 120);
        this.baseline = baseline;
    }

    @Override
    public float getMax() {
        return 10f;
    }

    @Override
    public float getValue(int index) {
        // A negative baseline means the current minimum load, looked up again on every call: a
        // load of 4 with a minimum of 1 plots 3. Index 0 reads the sample sampleCount back, and
        // the last index reads the most recent one.
        int lowPoint = baseline < 0 ? CpuLoad.getMinLoad() : baseline;
        return CpuLoad.getLoad(sampleCount - index) - lowPoint;
    }

    @Override
    public float getMin() {
        return 0f;
    }

    @Override
    public float getThreshold() {
        return 0f;
    }

    @Override
    public int getCount() {
        return sampleCount;
    }
}
