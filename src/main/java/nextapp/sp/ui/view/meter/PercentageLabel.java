/*
 * A minimum-size label that prints a rounded percentage in bold monospace. It picks black or white
 * text to contrast with its background unless a text color has been set explicitly.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.ui.actions.LayoutHelper;

public class PercentageLabel extends LinearLayout {
    
    /**
     * TRANSPARENT means no explicit color was set, so setBackgroundColor chooses one.
     */
    private int textColor = Color.TRANSPARENT;
    private final TextView label;
    
    public PercentageLabel(Context context) {
        super(context);
        int textSize = LayoutHelper.spToPixels(getContext(), 10);
        setOrientation(VERTICAL);
        setMinimumWidth(textSize * 4);
        setMinimumHeight(textSize * 5 / 2);
        label = new TextView(context);
        LinearLayout.LayoutParams params = LayoutHelper.createLinearLayoutParams(false, false);
        params.gravity = Gravity.RIGHT;
        label.setLayoutParams(params);
        label.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setPadding(3, 1, 3, 1);
        addView(label);
    }
    
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Bright when the sum of the red, green and blue components exceeds 511.
        boolean bright = (color >> 16 & 0xff) + (color >> 8 & 0xff) + (color & 0xff) > 511;
        
        if (textColor == Color.TRANSPARENT) {
            // Applies only while no explicit color is set; after setTextColor, later background
            // changes leave the text color alone.
            label.setTextColor(bright ? Color.BLACK : Color.WHITE);
        }
    }
    
    public void setTextColor(int color) {
        textColor = color;
        label.setTextColor(textColor);
    }

    /*
     * 0.0f <= value <= 100.0f
     */
    public void setValue(float value) {
        // Rounds half up, so 33.5 shows as "34%"; no clamping happens here.
        int i = Math.round(value);
        label.setText("" + i + "%");
    }
}
