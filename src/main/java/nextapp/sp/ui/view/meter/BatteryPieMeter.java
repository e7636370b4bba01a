/*
 * Shows battery current as a gauge: a PieMeter ring that opens at the bottom, the current in
 * milliamperes as text in its centre, a unit label below the centre, and minus and plus marks at
 * the bottom corners. refresh reads the current and plug state from BatteryStatus and passes them
 * to setCurrent. setCurrent splits the magnitude into coloured bands that grow from the top of the
 * ring toward the plus side when plugged in and toward the minus side otherwise.
 */
package nextapp.sp.ui.view.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.ui.actions.LayoutHelper;

public class BatteryPieMeter extends FrameLayout {

    private final PieMeter pieMeter;
    
    public BatteryPieMeter(Context context) {
        this(context, null);
    }
    
    @SuppressLint("RtlHardcoded")
    public BatteryPieMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources r = getResources();
        int pieSize = r.getDimensionPixelSize(R.dimen.pie_meter_medium_size);
        
        pieMeter = new PieMeter(context);
        // 150 degrees points to the lower left in Android's clockwise-from-right angles; with the
        // transparent last third, the ring runs from the lower left over the top to the lower
        // right.
        pieMeter.setStartAngle(150);
        pieMeter.setSize(pieSize);
        pieMeter.setThickness(r.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness));
        pieMeter.setInsideTextSize(12);
        // Nine colours, one per value in setCurrent's arrays; the middle six mirror each other
        // around the top, and the last one hides the bottom third.
        int[] colors = {
                r.getColor(R.color.meter_generic_unused),
                r.getColor(R.color.meter_pie_07),
                r.getColor(R.color.meter_pie_09),
                r.getColor(R.color.meter_pie_00),
                r.getColor(R.color.meter_pie_00),
                r.getColor(R.color.meter_pie_09),
                r.getColor(R.color.meter_pie_07),
                r.getColor(R.color.meter_generic_unused),
                Color.TRANSPARENT};
        pieMeter.setColors(colors);
        FrameLayout.LayoutParams pieMeterLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pieMeterLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        pieMeter.setLayoutParams(pieMeterLayoutParams);
        addView(pieMeter);

        TextView subLabelView = new TextView(context);
        subLabelView.setTextSize(2, 10);
        subLabelView.setText(R.string.live_status_battery_ma);
        FrameLayout.LayoutParams subLabelLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Places the unit label five eighths of the pie height down, below the centred current
        // text.
        subLabelLayoutParams.topMargin = (pieSize * 5) / 8;
        subLabelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        subLabelView.setLayoutParams(subLabelLayoutParams);
        addView(subLabelView);

        TextView minusView = new TextView(context);
        minusView.setText("-");
        FrameLayout.LayoutParams minusLayoutParams = LayoutHelper.createFrameLayoutParams(false, false);
        minusLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        minusView.setLayoutParams(minusLayoutParams);
        addView(minusView);
        
        TextView plusView = new TextView(context);
        plusView.setText("+");
        FrameLayout.LayoutParams plusLayoutParams = LayoutHelper.createFrameLayoutParams(false, false);
        plusLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        plusView.setLayoutParams(plusLayoutParams);
        addView(plusView);
    }

    /**
     * Refresh display with current values from {@link BatteryStatus}.
     */
    public void refresh() {
        setCurrent(BatteryStatus.getBatteryCurrentMa(), BatteryStatus.plugged);
    }
    
    /**
     * Set the display of battery current indicator.
     * 
     * @param current Battery current, in milliamperes. Only its magnitude is displayed.
     * @param pluggedIn Whether the battery is currently charging via an external power source.  
     */
    public void setCurrent(int current, boolean pluggedIn) {
        current = Math.abs(current);
        
        // Splits the magnitude into three bands capped at 2500, 3000 and 3500, plus the unused
        // rest, always summing to 3500. For 2800 mA the bands are 2500, 300 and 0, with 700
        // unused; above 3500 they are 2500, 500 and 500, with 0 unused.
        int critical = Math.max(0, Math.min(current, 2500));
        int warning = Math.max(0, Math.min(current, 3000) - critical);
        int ok = Math.max(0, Math.min(current, 3500) - warning - critical);
        int unused = Math.max(0, 3500 - critical - warning - ok);
        
        // Each layout sums to 10500, so each third of the ring is about 120 degrees: one full grey
        // third, the active third holding the bands, and a transparent bottom third. When plugged
        // in, the bands start at the top and run clockwise; otherwise they run the other way and
        // end at the top.
        float[] values;
        if (pluggedIn) {
            float[] m = new float[9];
            m[0] = (float) 3500f;
            m[1] = 0f;
            m[2] = 0f;
            m[3] = 0f;
            m[4] = (float) critical;
            m[5] = (float) warning;
            m[6] = (float) ok;
            m[7] = (float) unused;
            m[8] = (float) 3500f;
            values = m;
        } else {
            float[] m = new float[9];
            m[0] = (float) unused;
            m[1] = (float) ok;
            m[2] = (float) warning;
            m[3] = (float) critical;
            m[4] = 0f;
            m[5] = 0f;
            m[6] = 0f;
            m[7] = (float) 3500f;
            m[8] = (float) 3500f;
            values = m;
        }

        pieMeter.setInsideText(String.valueOf(current));
        pieMeter.setValues(values);
    }
}
