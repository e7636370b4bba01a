/*
 * A pie indicator showing the current CPU clock in MHz as a fraction of the maximum frequency,
 * split into colored level bands.
 */
package nextapp.sp.ui.live;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import nextapp.sp.hardware.CpuFrequencyMonitor;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.ui.view.meter.PieIndicator;
import nextapp.sp.ui.view.meter.PieLevelManager;

public class ClockPieMeter extends PieIndicator {

    private final Resources resources;
    private final PieLevelManager colorScale;

    public ClockPieMeter(Context context) {
        this(context, null);
    }

    public ClockPieMeter(Context context, AttributeSet set) {
        super(context, set);
        setStateVisible(false);
        resources = getResources();
        // Four thresholds and five colors; the fifth, the unused color, fills whatever the value
        // does not reach.
        colorScale = new PieLevelManager(new float[]{.5f, .7f, .9f, 1.0f}
                , new int[]{
                resources.getColor(nextapp.sp.R.color.meter_processor_0), resources.getColor(nextapp.sp.R.color.meter_processor_1)
                , resources.getColor(nextapp.sp.R.color.meter_processor_2), resources.getColor(nextapp.sp.R.color.meter_processor_3)
                , resources.getColor(nextapp.sp.R.color.meter_generic_unused)});
        setPieColors(colorScale.colors);
    }

    public void updateReading() {
        // The monitor's frequency is divided by 1000 to give MHz, dropping the remainder. For
        // example, 1500 MHz against a 2000 MHz maximum gives 0.75, and the value is clamped to the
        // range 0 to 1.
        int mhz = CpuInfo.monitor.getFrequency() / 1000;
        float value = Math.max(0, Math.min(1, (float) mhz / CpuFrequencyMonitor.maxFreqMhz));
        setLabelText(mhz + "\n" + resources.getString(nextapp.sp.R.string.live_status_processor_mhz));
        setValues(colorScale.getLevels(value));
    }

    /**
     * Sets the pie levels directly without reading the monitor; the label is left unchanged.
     */
    public void setAnimationValue(float value) {
        setValues(colorScale.getLevels(value));
    }
}
