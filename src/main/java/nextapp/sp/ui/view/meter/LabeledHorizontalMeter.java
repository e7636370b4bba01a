/*
 * Stacks a BarMeter and a row holding a label and a value text, with the meter above or below the
 * row as chosen at construction. Each setter stores its value, and most then call updateDisplay.
 * updateDisplay rescales value against maxValue for the bar and rebuilds the value text from
 * either a formatted number or an override string, followed by the unit text.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.util.FormatUtils;

public class LabeledHorizontalMeter extends LinearLayout {
    
    private final BarMeter meter;
    private final TextView labelView;
    private final TextView valueView;
    
    private float value; 
    private float maxValue = 100;
    private CharSequence unitText = "";
    private boolean fractionVisible = false;
    /**
     * When non-null, this text replaces the formatted number in the value text.
     */
    private CharSequence textValue = null;
    
    public LabeledHorizontalMeter(Context context, boolean meterBeforeText) {
        super(context);
        
        setOrientation(VERTICAL);
        
        meter = new BarMeter(context);
        meter.setHeight(getResources().getDimensionPixelSize(R.dimen.horizontal_meter_height));

        if (meterBeforeText) {
            addView(meter);
        }
        
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(HORIZONTAL);
        addView(textContainer);
        
        labelView = new TextView(context);
        // Weight 1 lets the label take the spare width, which pushes the value text to the right
        // end of the row.
        labelView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        textContainer.addView(labelView);
        
        valueView = new TextView(context);
        textContainer.addView(valueView);
        
        if (!meterBeforeText) {
            addView(meter);
        }
        
        // Called once here so the bar and text match the default field values.
        updateDisplay();
    }
    
    private void updateDisplay() {
        // Maps value onto 0..1000 for the bar, so value 25 with maxValue 100 gives 250. With
        // maxValue 0 the float division does not throw: a positive value casts to
        // Integer.MAX_VALUE, and zero gives NaN, which casts to 0.
        int m = (int) (value * 1000 / maxValue);
        meter.setValue(m);
        
        if (textValue == null) {
            CharSequence text;
            if (fractionVisible) {
                text = FormatUtils.formatDecimalOne(value);
            } else {
                text = FormatUtils.formatFloat(value);
            }
            // The unit text is appended directly after the number with no separator.
            valueView.setText("" + text + unitText);
        } else {
            valueView.setText("" + textValue + unitText);
        }
    }

    public void setValueAndText(float value, CharSequence textValue, CharSequence unitText) {
        this.value = value;
        this.textValue = textValue;
        this.unitText = unitText;
        updateDisplay();
    }
    
    public CharSequence getLabelText() {
        return labelView.getText();
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getValue() {
        return value;
    }

    public void setFractionVisible(boolean fractionVisible) {
        this.fractionVisible = fractionVisible;
        updateDisplay();
    }
    
    public void setLabelText(CharSequence labelText) {
        labelView.setText(labelText);
        updateDisplay();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        updateDisplay();
    }

    public void setMeterBackground(int color) {
        meter.setBackground(color);
    }

    public void setMeterBorder(int borderColor) {
        meter.setBorder(borderColor);
    }

    public void setMeterForeground(int foregroundColor) {
        meter.setForeground(foregroundColor);
    }

    public void setMeterHeight(int height) {
        meter.setHeight(height);
    }
    
    public void setTextColor(int textColor) {
        labelView.setTextColor(textColor);
        valueView.setTextColor(textColor);
    }

    public void setTextValue(String textValue) {
        // Does not redraw; the new text appears on the next call that runs updateDisplay, such as
        // setValue with a changed value.
        this.textValue = textValue;
    }

    public void setUnitText(CharSequence unitText) {
        this.unitText = unitText;
        updateDisplay();
    }

    public void setValue(float value) {
        // Skips the redraw when the value is unchanged.
        if (this.value == value) return;
        this.value = value;
        updateDisplay();
    }
}
