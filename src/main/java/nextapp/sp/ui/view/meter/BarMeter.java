/*
 * Draws a horizontal bar: a bordered, dimmed track with a filled part whose length follows a value
 * on a 0 to 1000 scale. The colours can be changed after construction. The height is fixed by
 * setHeight rather than by the layout, and the width comes from the parent or falls back to 50 sp.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import nextapp.sp.ui.actions.LayoutHelper;

public class BarMeter extends View {

    /**
     * Pixel height reported by onMeasure; the height the parent offers is not used.
     */
    private int height;
    private final ShapeDrawable backgroundDrawable;
    private final ShapeDrawable borderDrawable;
    private final ShapeDrawable foregroundDrawable;
    private int value = 0;
    
    public BarMeter(Context context) {
        this(context, null);
    }
    
    public BarMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHeight(LayoutHelper.dpToPixels(context, 8));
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
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        borderDrawable.setBounds(0, 0, width, height);
        borderDrawable.draw(canvas);
        
        // Inset by one pixel on each side, so the border drawable shows only as a one-pixel frame
        // around the track.
        backgroundDrawable.setBounds(1, 1, width - 1, height - 1);
        backgroundDrawable.draw(canvas);

        // Maps value 0..1000 onto the inner width: with width 102 and value 500, limit is 1 + 100
        // * 500 / 1000 = 51.
        int limit =  1 + ((width - 2) * value / 1000);
        foregroundDrawable.setBounds(1, 1, limit, height - 1);
        foregroundDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
        case MeasureSpec.EXACTLY:
            width = MeasureSpec.getSize(widthMeasureSpec);
            break;
        // Wraps to at most 50 sp, but never wider than the parent allows.
        case MeasureSpec.AT_MOST:
            int expanded = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, 
                    getContext().getResources().getDisplayMetrics());
            width = Math.min(MeasureSpec.getSize(widthMeasureSpec), expanded);
            break;
        case MeasureSpec.UNSPECIFIED:
        default:
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, 
                    getContext().getResources().getDisplayMetrics());
            break;
        }
        setMeasuredDimension(width, height);
    }
    
    public void setBackground(int background) {
        backgroundDrawable.getPaint().setColor(background);
        invalidate();
    }
    
    public void setBorder(int border) {
        borderDrawable.getPaint().setColor(border);
        invalidate();
    }
    
    public void setForeground(int foreground) {
        foregroundDrawable.getPaint().setColor(foreground);
        invalidate();
    }

    /**
     * Has no effect on the view's size until the next measure pass.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * onDraw treats this as a 0 to 1000 scale; an unchanged value skips the redraw.
     */
    public void setValue(int value) {
        if (this.value == value) {
            return;
        }
        this.value = value;
        invalidate();
    }
}
