/*
 * Stacks a label, a PieMeter and a status line vertically, with both text lines centred, and
 * passes its setters through to those child views. The pie starts at the top (270 degrees) and
 * uses the medium size and thickness dimensions until they are changed.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;

public class PieIndicator extends LinearLayout {
    
    private final TextView labelView;
    private final PieMeter pieMeter;
    private final TextView statusView;
    
    public PieIndicator(Context context) {
        this(context, null);
    }
    
    public PieIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources r = getResources();
        setOrientation(LinearLayout.VERTICAL);
        
        labelView = new TextView(context);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the label is 10 sp.
        labelView.setTextSize(2, 10);
        LinearLayout.LayoutParams libLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        libLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelView.setLayoutParams(libLayoutParams);
        addView(labelView);
        
        pieMeter = new PieMeter(context);
        pieMeter.setStartAngle(270);
        pieMeter.setSize(r.getDimensionPixelSize(R.dimen.pie_meter_medium_size));
        pieMeter.setThickness(r.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness));
        LinearLayout.LayoutParams pieMeterLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pieMeter.setLayoutParams(pieMeterLayoutParams);
        addView(pieMeter);
        
        statusView = new TextView(context);
        statusView.setTextSize(2, 10);
        LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        statusView.setLayoutParams(statusLayoutParams);
        addView(statusView);
    }

    /**
     * @see nextapp.sp.ui.view.meter.PieMeter#setValues(float[])
     */
    public void setValues(float[] values) {
        // Hands the array on unchanged; PieMeter stores this array itself.
        pieMeter.setValues(values);
    }

    /**
     * @see nextapp.sp.ui.view.meter.PieMeter#setInsideText(java.lang.CharSequence)
     */
    public void setInsideText(CharSequence insideText) {
        // PieMeter does not invalidate for new text, so the text appears on the pie's next redraw,
        // such as after setValues with changed values.
        pieMeter.setInsideText(insideText);
    }

    /**
     * @see android.widget.TextView#setTextColor(int)
     */
    public void setLabelColor(int labelColor) {
        // Applies one colour to both the label and the status line.
        labelView.setTextColor(labelColor);
        statusView.setTextColor(labelColor);
    }

    /**
     * @see android.widget.TextView#setText(java.lang.CharSequence)
     */
    public void setLabelText(CharSequence labelText) {
        labelView.setText(labelText);
    }

    /**
     * @see android.widget.TextView#setVisibility(int)
     */
    public void setLabelVisible(boolean visible) {
        // Uses GONE, not INVISIBLE, so the hidden label frees its space and the pie moves up.
        labelView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * @see nextapp.sp.ui.view.meter.PieMeter#setColors(int[])
     */
    public void setPieColors(int[] colors) {
        pieMeter.setColors(colors);
    }

    /**
     * @see nextapp.sp.ui.view.meter.PieMeter#setSize(int)
     */
    public void setPieSize(int size) {
        // A positive size fixes the pie's measured width and height; zero or less lets it size
        // from the parent.
        pieMeter.setSize(size);
    }

    /**
     * @see nextapp.sp.ui.view.meter.PieMeter#setInsideTextSize(float)
     */
    public void setPieTextSize(int pieTextSize) {
        // The int is widened to PieMeter's float size.
        pieMeter.setInsideTextSize(pieTextSize);
    }

    /**
     * @see nextapp.sp.ui.view.meter.PieMeter#setShadowColor(int)
     */
    public void setShadowColor(int shadowColor) {
        pieMeter.setShadowColor(shadowColor);
    }
    
    /**
     * @see android.widget.TextView#setVisibility(int)
     */
    public void setStateVisible(boolean visible) {
        // Hides the status line with GONE, freeing its space at the bottom.
        statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setStatusText(CharSequence text) {
        statusView.setText(text);
    }
    
    /**
     * @see nextapp.sp.ui.view.meter.PieMeter#setThickness(int)
     */
    public void setThickness(int thickness) {
        // Pixel width of the ring; -1 restores automatic thickness from the inside radius percent.
        pieMeter.setThickness(thickness);
    }
}
