/*
 * Shows a duration as text beside a small grid meter that fills in steps as the time passes
 * thresholds from 15 seconds to four hours. setTime picks the active or inactive colour pair,
 * converts the seconds into a fill value for the GridMeter, and formats the label.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.util.FormatUtils;

public class TimeMeter extends LinearLayout {
    /**
     * Sixteen thresholds in seconds; the count reached becomes the grid fill, so a 4 by 4 grid
     * lights one cell per threshold.
     */
    private static final int[] TIME_STEPS = { 0, 15, 30, 60, 120, 240, 360, 480, 900, 1800, 2700, 3600, 4800, 7200, 9600, 14400 };

    private final Resources resources = getResources();
    private final GridMeter meter;
    private final int meterSize;
    private final TextView timeLabel;
    
    public TimeMeter(Context context) {
        this(context, null);
    }
    
    public TimeMeter(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Base unit for the grid size: setGrid scales it by size / 10, so setGrid(32, 4) gives a
        // grid 32 sp wide.
        meterSize = LayoutHelper.spToPixels(context, 10);
        
        timeLabel = new TextView(context);
        timeLabel.setTextSize(12f);
        LinearLayout.LayoutParams timeLabelLayoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        timeLabelLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        android.support.v4.view.MarginLayoutParamsCompat.setMarginEnd(timeLabelLayoutParams, meterSize / 2);
        timeLabel.setLayoutParams(timeLabelLayoutParams);
        addView(timeLabel);
        
        meter = new GridMeter(context);
        setGrid(32, 4);
        LinearLayout.LayoutParams meterLayoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        meterLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        meter.setLayoutParams(meterLayoutParams);
        setColorRange(resources.getColor(R.color.meter_time_active_start), resources.getColor(R.color.meter_time_active_end));
        addView(meter);
    }
    
    /**
     * Sets the low and high colors of the meter.
     */
    public void setColorRange(int colorLow, int colorHigh) {
        meter.setColorLow(colorLow);
        meter.setColorHigh(colorHigh);
    }
    
    /**
     * Sets the amount of time displayed on this meter.
     * 
     * @param active Whether the active or the inactive color range is used.
     */
    public void setTime(int seconds, boolean active) {
        if (active) {
            setColorRange(resources.getColor(R.color.meter_time_active_start),
                    resources.getColor(R.color.meter_time_active_end));
        } else {
            setColorRange(resources.getColor(R.color.meter_time_inactive_start),
                    resources.getColor(R.color.meter_time_inactive_end));
        }
        
        // Counts the thresholds at or below seconds; the array is ascending, so the loop stops at
        // the first one not reached. 100 s passes 0, 15, 30 and 60 for step 4, giving value 4000 /
        // 16 = 250, and a 4 by 4 grid then lights 250 * 15 / 1000 + 1 = 4 cells.
        int step = 0;
        for (int st: TIME_STEPS) {
            if (seconds >= st) {
                step++;
            } else {
                break;
            }
        }
        meter.setValue((step * 1000) / TIME_STEPS.length);
        // Negative time leaves step 0, an empty grid and an empty label.
        if (seconds < 0) {
            timeLabel.setText("");
        } else if (seconds == 0) {
            timeLabel.setText("<1s");
        } else {
            if (seconds < 600) {
                timeLabel.setText(FormatUtils.formatMinutesSeconds(seconds, true));
            } else {
                timeLabel.setText(FormatUtils.formatMinutesSeconds(seconds - seconds % 60, true));
            }
        }
    }
    
    public void setGrid(int size, int divisions) {
        meter.setSize(meterSize * size / 10);
        meter.setDivisions(divisions);
    }
}
