/*
 * Draws a thin vertical bar meter that fills from the bottom in proportion to a value on a 0 to
 * 1000 scale. The constructor sets a default width and three colored rectangles. onDraw paints
 * them in layers: border, then background, then foreground. The setters update a color or the
 * value and then request a redraw. onMeasure takes the stored width as given and sizes only the
 * height.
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

public class VLineMeter
extends View  {

    private int width;
    private int value = 0;
    
    private ShapeDrawable background;
    private ShapeDrawable foreground;
    private ShapeDrawable border; 
    
    public VLineMeter(Context context) {
        this(context, null);
    }
    
    public VLineMeter(Context context, AttributeSet attrs) {
        super(context,attrs);
        // The width takes effect only through setMeasuredDimension in onMeasure, so it applies at
        // the next measure pass.
        setWidth(LayoutHelper.dpToPixels(context, 8));
        background = new ShapeDrawable(new RectShape());
        background.getPaint().setColor(0x7f000000);
        foreground = new ShapeDrawable(new RectShape());
        foreground.getPaint().setColor(0xff4faf4f);
        border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(0xff6faf6f);
    }

    public int getValue() {
        return value;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        
        border.setBounds(0, 0, w, h);
        border.draw(canvas);

        // Insetting by one pixel on every side leaves the border visible as a one-pixel frame
        // around the background.
        background.setBounds(1, 1, w - 1, h - 1);
        background.draw(canvas);
        
        // Value is on a 0..1000 scale, filled from the bottom up.
        int valueTop = h - (1 + ((value* (h - 2)) / 1000));
        foreground.setBounds(1, valueTop, w - 1, h - 1);
        foreground.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        switch (heightSpecMode) {
        case MeasureSpec.EXACTLY:
            height = heightSpecSize;
            break;
            
        // The height is capped at 50sp when the parent allows more, and shrinks to the parent's
        // limit otherwise.
        case MeasureSpec.AT_MOST:
            int fifty = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 50f, getContext().getResources().getDisplayMetrics());
            height = Math.min(heightSpecSize, fifty);
            break;
            
        default:
            height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 50f, getContext().getResources().getDisplayMetrics());
            break;
        }
        
        setMeasuredDimension(width, height);
    }
    
    public void setBackground(int color) {
        background.getPaint().setColor(color);
        invalidate();
    }
    
    public void setBorder(int color) {
        border.getPaint().setColor(color);
        invalidate();
    }
    
    public void setForeground(int color) {
        foreground.getPaint().setColor(color);
        invalidate();
    }
    
    public void setValue(int value) {
        // An unchanged value returns early, so repeated updates do not trigger needless redraws.
        if (this.value == value) {
            return;
        }
        this.value = value;
        invalidate();
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
}
