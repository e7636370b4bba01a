/*
 * Draws a square grid of cells that light up one by one, from the bottom row upward, as a value on
 * a 0 to 1000 scale rises. Each cell's colour is blended from the low colour to the high colour by
 * its place in the fill order, and unlit cells are drawn at reduced alpha. The measured size is
 * the fixed grid size plus padding.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.util.ColorUtils;

public class GridMeter extends View {

    private int divisions;
    private int highColor = 0xFFFFAAAA;
    private int lowColor = 0xFFAAFFAA;
    private int size;
    private final int gap;
    private int value;
    private final ShapeDrawable cellDrawable;
    private final int dimAlpha = 64;
    
    public GridMeter(Context context) {
        this(context, null);
    }
    
    public GridMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        divisions = 3;
        value = 0;
        size = LayoutHelper.spToPixels(context, 48);
        gap = LayoutHelper.dpToPixels(context, 1);
        cellDrawable = new ShapeDrawable(new RectShape());
    }
    
    public int getValue() {
        return value;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Cells share what is left after the gaps, and the integer-division remainder is split
        // around the grid: with size 144, gap 3 and 3 divisions, cells are 46 and padding is 0.
        int cellSize = (size - gap * (divisions - 1)) / divisions;
        int padding = (size - divisions * cellSize - gap * (divisions - 1)) / 2;
        int max = divisions * divisions - 1;
        
        int py = getPaddingTop();
        int px = getPaddingLeft();
        
        // Zero lights nothing, and any positive value lights at least one cell. With 3 divisions
        // max is 8, so value 500 lights 500 * 8 / 1000 + 1 = 5 cells and 1000 lights all 9.
        int lit = value == 0 ? 0 : value * max / 1000 + 1;
        
        for (int y = 0; y < divisions; y++) {
            for (int x = 0; x < divisions; x++) {
                // Counts rows from the bottom, so index 0 is the bottom-left cell and the
                // top-right cell is max.
                int i = (divisions - y - 1) * divisions + x;
                float f = (float) i / max;
                int color = ColorUtils.blendColors(lowColor, highColor, f, true);
                if (i >= lit) {
                    color = ColorUtils.scaleAlpha(color, dimAlpha);
                }
                cellDrawable.getPaint().setColor(color);
                int cx = px + padding + x * (gap + cellSize);
                int cy = py + padding + y * (gap + cellSize);
                cellDrawable.setBounds(cx, cy, cx + cellSize, cy + cellSize);
                cellDrawable.draw(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = size + getPaddingLeft() + getPaddingRight();
        int measuredHeight = size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    
    /**
     * The colour setters do not invalidate; new colours show on the next redraw.
     */
    public void setColorHigh(int color) {
        this.highColor = color;
    }
    
    public void setColorLow(int color) {
        this.lowColor = color;
    }
    
    public void setDivisions(int divisions) {
        if (this.divisions == divisions) {
            return;
        }
        // Fewer than two divisions is ignored, which keeps max above zero for the colour fraction.
        if (divisions < 2) {
            return;
        }
        this.divisions = divisions;
        invalidate();
    }
    
    public void setSize(int size) {
        if (this.size == size) {
            return;
        }
        this.size = size;
        invalidate();
    }
    
    public void setValue(int value) {
        if (this.value == value) {
            return;
        }
        this.value = value;
        invalidate();
    }
}
