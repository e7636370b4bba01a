/*
 * Shows a temperature as a five-slice PieMeter ring with a caption below. setTemperature treats
 * its int argument as tenths of a degree and marks values outside 50..999 as unknown. It splits
 * the remaining values into slice sizes that pair with the five colors set in the constructor.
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
import nextapp.sp.util.FormatUtils;

public class TemperatureMeter extends FrameLayout {
    
    private final PieMeter meter;
    private final TextView label;
    
    /**
     * Read only inside setTemperature, so changing it does not redraw until the next reading
     * arrives.
     */
    private boolean fahrenheit;
    
    public TemperatureMeter(Context context) {
        this(context, null);
    }

    public TemperatureMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        Resources r = getResources();
        int s = r.getDimensionPixelSize(R.dimen.pie_meter_medium_size);
        
        meter = new PieMeter(context);
        meter.setStartAngle(150);
        meter.setSize(s);
        meter.setThickness(r.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness));
        meter.setInsideTextSize(12);
        meter.setColors(new int[] {r.getColor(R.color.meter_pie_00), r.getColor(R.color.meter_pie_09), 
                r.getColor(R.color.meter_pie_07), r.getColor(R.color.meter_generic_unused), Color.TRANSPARENT} );
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        meter.setLayoutParams(layoutParams);

        addView(meter);
        
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Three quarters of the meter size places the caption in the lower part of the ring.
        layoutParams.topMargin = s * 3 / 4;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        label.setLayoutParams(layoutParams);
        addView(label);
    }
    
    public void setFahrenheit(boolean fahrenheit) {
        this.fahrenheit = fahrenheit;
    }
    
    public void setLabel(CharSequence label) {
        this.label.setText(label);
    }

    public void setTemperature(int value) {
        CharSequence insideText;
        int temperature;
        // Readings below 50 or from 1000 up show "--" with an empty ring: temperature 0 gives {0,
        // 0, 0, 800, 400}.
        if (value < 50 || value >= 1000) {
            temperature = 0;
            insideText = "--";
        } else {
            // Only the upper clamp can act here, so values 801..999 fill the ring while the text
            // still shows the real reading.
            temperature = Math.min(800, Math.max(0, value));
            // Dividing by ten turns 365 into 36.5 before formatting.
            insideText = FormatUtils.formatTemperature(((float) value / 10f), fahrenheit);
        }
        
        if (temperature > 650) {
            // The slices always sum to 1200. For example, 700 gives {500, 150, 50, 100, 400} and
            // 550 gives {500, 50, 0, 250, 400}.
            meter.setValues(new float[] {500, 150, temperature - 650, 800 - temperature, 400});
        } else if (temperature > 500) {
            meter.setValues(new float[] {500, temperature - 500, 0, 800 - temperature, 400});
        } else {
            meter.setValues(new float[] {temperature, 0, 0, 800 - temperature, 400});
        }
        meter.setInsideText(insideText);
    }
}
