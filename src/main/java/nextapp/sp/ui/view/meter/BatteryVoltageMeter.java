/*
 * Draws a reading as a five-slice PieMeter ring with a small caption below its center. refresh
 * reads the static BatteryStatus.voltage and passes it to setValue. setValue clamps the reading,
 * divides it into slice sizes that pair one-to-one with the five colors set in the constructor,
 * and prints the unclamped number in the ring's middle.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;

public class BatteryVoltageMeter extends FrameLayout {
    
    private final Resources resources;
    private final PieMeter meter;
    private final TextView label;

    public BatteryVoltageMeter(Context context) {
        this(context, null);
    }

    public BatteryVoltageMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        int s = resources.getDimensionPixelSize(R.dimen.pie_meter_medium_size);
        meter = new PieMeter(context);
        meter.setStartAngle(150);
        meter.setSize(s);
        meter.setThickness(resources.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness));
        meter.setInsideTextSize(12);
        // The five colors pair by position with the five values built in setValue; the last is
        // transparent, so its fixed slice is not visibly drawn.
        meter.setColors(new int[] {resources.getColor(R.color.meter_pie_00), resources.getColor(R.color.meter_pie_09), 
                resources.getColor(R.color.meter_pie_07), resources.getColor(R.color.meter_generic_unused), Color.TRANSPARENT} );
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        meter.setLayoutParams(layoutParams);
        addView(meter);
        
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        label.setText(R.string.live_status_battery_mv);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Five eighths of the meter size pushes the caption below the ring's center line.
        layoutParams.topMargin = s * 5 / 8;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        label.setLayoutParams(layoutParams);
        addView(label);
    }
    
    public void refresh() {
        setValue(BatteryStatus.voltage);
    }

    public void setValue(int value) {
        // The reading is clamped to 0..6000, and the five slices always add up to 9000. For
        // example, 4800 gives {4500, 300, 0, 1200, 3000} and 5400 gives {4500, 500, 400, 600,
        // 3000}.
        final int temperature = Math.min(6000, Math.max(0, value));
        if (temperature > 5000) {
            meter.setValues(new float[] {4500, 500, temperature - 5000, 6000 - temperature, 3000});
        } else if (temperature > 4500) {
            meter.setValues(new float[] {4500, temperature - 4500, 0, 6000 - temperature, 3000});
        } else {
            meter.setValues(new float[] {temperature, 0, 0, 6000 - temperature, 3000});
        }
        // Shows the raw argument, so 7000 prints as 7000 while the slices stay at their 6000
        // limit.
        meter.setInsideText(String.valueOf(value));
    }
}
