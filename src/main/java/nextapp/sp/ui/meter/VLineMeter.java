/*
 * Draws a thin vertical level meter: a border rectangle, an inset background, and a foreground bar
 * that rises from the bottom in proportion to value out of 1000. Callers set the level through
 * setValue and may recolor each layer, and each of these setters invalidates so onDraw repaints
 * with the current paints. Width comes from the width field rather than the parent's spec, while
 * height follows the parent's spec with a 50sp default.
 */
package nextapp.sp.ui.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import nextapp.sp.ui.util.DensityUtil;

public class VLineMeter extends View {
    /**
     * Measured width in pixels; onMeasure uses it as is, so a new value applies on the next
     * measure pass.
     */
    private int width;
    
    private int value = 0;

    private ShapeDrawable backgroundDrawable;
    private ShapeDrawable foregroundDrawable;
    private ShapeDrawable borderDrawable;
    
    public VLineMeter(Context context) {
        this(context, null);
    }
    
    public VLineMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setWidth(DensityUtil.dpToPx(context, 8));
        
        backgroundDrawable = new ShapeDrawable(new RectShape());
        backgroundDrawable.getPaint().setColor(0x7f000000);
        
        foregroundDrawable = new ShapeDrawable(new RectShape());
        foregroundDrawable.getPaint().setColor(0xff4faf4f);
        
        borderDrawable = new ShapeDrawable(new RectShape());
        borderDrawable.getPaint().setColor(0xff6faf6f);
    }
    
    public int getValue() {
        return value;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        
        borderDrawable.setBounds(0,  0, w, h);
        borderDrawable.draw(canvas);
        
        // Inset by one pixel on each side so a one-pixel border stays visible around the
        // background.
        backgroundDrawable.setBounds(1,  1, w - 1, h - 1);
        backgroundDrawable.draw(canvas);
        
        // Maps value onto the inner height h - 2. Example: h = 102 and value = 500 give top = 102
        // - (50 + 1) = 51, so the bar covers rows 51 to 101, half of the 100 inner pixels; value 0
        // gives an empty bar at h - 1, and 1000 fills up to row 1.
        int top = h - (((h - 2) * value / 1000) + 1);
        foregroundDrawable.setBounds(1, top, w - 1, h - 1);
        foregroundDrawable.draw(canvas);
    }
    
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int height;
        // AT_MOST caps the height at 50sp; UNSPECIFIED or any other mode uses 50sp outright.
        switch(MeasureSpec.getMode(hSpec)) {
        case MeasureSpec.AT_MOST:
            height = MeasureSpec.getSize(hSpec);
            int suggestedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics());
            height = Math.min(height, suggestedHeight);
            break;
        case MeasureSpec.EXACTLY:
            height = MeasureSpec.getSize(hSpec);
            break;
        case MeasureSpec.UNSPECIFIED: // fall-through.
        default:
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics());
            break;
        }
        
        setMeasuredDimension(width, height);    
    }
    
    public void setBackground(int color) {
        backgroundDrawable.getPaint().setColor(color);
        invalidate();
    }
    
    public void setBorder(int color) {
        borderDrawable.getPaint().setColor(color);
        invalidate();
    }
    
    public void setForeground(int color) {
        foregroundDrawable.getPaint().setColor(color);
        invalidate();
    }
    
    /**
     * Meter level, from 0 to 1000.
     */
    public void setValue(int value) {
        // Skips the redraw when the level is unchanged; the value is not clamped, so callers keep
        // it within 0 to 1000.
        if (this.value != value) {
            this.value = value;
            invalidate();
        }
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
}
