/*
 * Draws a ring or pie chart whose segments are sized in proportion to an array of values, with
 * optional text in the centre and an optional drop shadow. setValues does the layout work up
 * front: it counts the non-zero segments, raises tiny ones to a minimum angle, and stores their
 * sizes and totals. onDraw turns those into start and sweep angles through getSegmentAngle and
 * draws each segment as a path or arc on one shared drawable. The view is square and takes its
 * side from setSize or from the parent.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import nextapp.sp.R;
import nextapp.sp.StyleResources;
import nextapp.sp.ui.actions.LayoutHelper;

public class PieMeter extends View {
    private static final float[] DEFAULT_VALUES = {100};
    private static final int[] ZERO_VALUES = {0};
    private static final int[] DEFAULT_COLORS = {0xFF3F3F3F}; 
    
    private int fixedSize;
    private int[] colors;
    private CharSequence insideText;
    
    /** Use <code>-1</code> to signal automatic thickness, based on radius percent. */
    private int thickness = -1;
    /** This is the angle in degrees from the positive X axis to 0% fill. */
    private float startAngle = 0f;
    private float[] values = DEFAULT_VALUES;
    /**
     * For each value, how many non-zero values come before it; getSegmentAngle uses it to add one
     * margin per preceding segment.
     */
    private int[] segmentIndices = ZERO_VALUES;
    private int segmentCount = 1;
    /**
     * Per-value sizes after the minimum-angle raise; zero values keep size 0, and totalSize is
     * their sum.
     */
    private float[] segmentSizes = DEFAULT_VALUES;
    private float totalSize = 1f;
    private boolean shadowEnabled = false;
    private int shadowColor = 0x5F000000;
    
    /** Percent of maxRadius that is drawn inside. */
    private int insideRadiusPercent = 50; 
    
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final ShapeDrawable shapeDrawable = new ShapeDrawable();
    private final OvalShape ovalShape = new OvalShape();
    private final int shadowRadius;
    /** Minimum angle allotted to nonzero pie segments. */
    private float minimumNonZeroAngle = 1.8f;
    
    private float marginAngle = 1f;
    private final TextPaint insideTextPaint;
    private float insideTextSize = 15;
    
    public PieMeter(Context context) {
        this(context, null, R.attr.pieMeterStyle);
    }
    
    public PieMeter(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.pieMeterStyle);
    }
    
    public PieMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shadowRadius = LayoutHelper.spToPixels(context, 10);
        // Shadow layers on shapes are not drawn under hardware acceleration on many Android
        // versions, so this view renders in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        insideTextPaint = new TextPaint();
        insideTextPaint.setAntiAlias(true);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Adds half a margin, the sweep of each earlier non-zero segment, and one full margin per
     * earlier segment. For values {1, 0, 3} with a 1-degree margin, adjustedAngle is 358, and
     * index 2 starts at 0.5 + 89.5 + 1 = 91 and sweeps 268.5, ending at 359.5.
     */
    private float getSegmentAngle(int index) {
        float totalMarginAngle = marginAngle * segmentCount;
        float adjustedAngle = 360 - totalMarginAngle;
        
        float a = marginAngle / 2;
        for (int i = 0; i < index; i++) {
            if (segmentSizes[i] > 0) {
                a += Math.min(359, (adjustedAngle * segmentSizes[i]) / totalSize);
            }
        }
        a += marginAngle * segmentIndices[index];
        return a;
    }
    
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleResources.MeterStyles.PieMeter, defStyle, R.style.PieMeter);
        try {
            // Attribute indexes follow the StyleResources.MeterStyles.PieMeter array: 1 is size, 0
            // is thickness and 2 is text colour; a missing thickness falls back to -1, which means
            // automatic.
            setSize(a.getDimensionPixelSize(1, 0));
            setThickness(a.getDimensionPixelSize(0, -1));
            insideTextPaint.setColor(a.getColor(2, 0xFF000000));
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading fails.
            a.recycle();
        }
    }
    
    public float getStartAngle() {
        return startAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] drawColors;
        if (colors == null || colors.length <= 0) {
            drawColors = DEFAULT_COLORS;
        } else {
            drawColors = colors;
        }
        
        // Draws within the smaller measured side, anchored at the top left.
        int drawWidth = Math.min(getMeasuredWidth(), getMeasuredHeight());
        
        int shadowSize = 0;
        if (shadowEnabled) {
            // The shadow takes up to three shadow radii but never more than a fifth of the width,
            // and the ring moves down and right by a third of that. For width 100 and a 30 px
            // radius: shadow 20, shift 6, outerSize 80, drawing width 74.
            shadowSize = Math.min(shadowRadius * 3, drawWidth / 5);
        }
        
        int shift = shadowSize / 3;
        int outerSize = drawWidth - shadowSize;
        int unshiftedDrawWidth = outerSize - shift;
        
        int thickness;
        if (this.thickness == -1) {
            // With the default 50 percent and a drawing width of 74, the ring is 50 * 74 / 200 =
            // 18 px thick.
            thickness = (insideRadiusPercent * unshiftedDrawWidth) / 200; // Half of unshiftedDrawWidth * percent/100
        } else {
            thickness = this.thickness;
        }
        
        int innerStart = shift + thickness;
        int innerEnd = outerSize - thickness;

        int canvasLocationX = shift;
        int canvasLocationY = shift;

        // Draw shadow.
        if (shadowEnabled) {
            // With no inner radius the shadow is a full oval; otherwise it is a ring traced along
            // the inner circle and back along the outer one, 359 degrees each way.
            if (insideRadiusPercent == 0) {
                shapeDrawable.setShape(ovalShape);
            } else {
                path.reset();
                rect.set(innerStart, innerStart, innerEnd, innerEnd);
                path.arcTo(rect, 0f, 359f);
                rect.set(shift, shift, outerSize, outerSize);
                path.arcTo(rect, 359f, -359f);
                path.close();
                PathShape pathShape = new PathShape(path, unshiftedDrawWidth, unshiftedDrawWidth);
                shapeDrawable.setShape(pathShape);
            }
            shapeDrawable.setBounds(0, 0, outerSize, outerSize);
    
            shapeDrawable.getPaint().setColor(0);
            Paint paint = shapeDrawable.getPaint();
            float shadowDistance = shadowSize / 4;
            paint.setShadowLayer(shadowDistance, shadowDistance, shadowDistance, shadowColor);
            shapeDrawable.draw(canvas);
        }
        
        float totalMarginAngle = marginAngle * segmentCount;
        float adjustedAngle = 360 - totalMarginAngle;
        
        // Iterates from the last value down, so earlier segments are painted over later ones where
        // they touch; zero values draw nothing.
        for (int i = values.length - 1; i >= 0; i--) {
            if (values[i] == 0) {
                continue;
            }
            
            float a = getSegmentAngle(i);
            float size = Math.min(359, (adjustedAngle * segmentSizes[i]) / totalSize);
            
            // A zero inside radius draws solid wedges; otherwise each segment is an annular slice
            // traced along the inner arc forward and the outer arc backward, then closed.
            if (insideRadiusPercent == 0) {
                ArcShape arcShape = new ArcShape((a + startAngle) % 360, size);
                shapeDrawable.setShape(arcShape);
            } else {
                path.reset();
                rect.set(innerStart, innerStart, innerEnd, innerEnd);
                path.arcTo(rect, (startAngle + a) % 360, size);
                rect.set(shift, shift, outerSize, outerSize);
                path.arcTo(rect, (a + startAngle + size) %360, -size);
                path.close();
                PathShape pathShape = new PathShape(path, unshiftedDrawWidth, unshiftedDrawWidth);
                shapeDrawable.setShape(pathShape);
            }
            
            shapeDrawable.setBounds(canvasLocationX, canvasLocationY, canvasLocationX + unshiftedDrawWidth, canvasLocationY + unshiftedDrawWidth);
            // Colours repeat when there are fewer colours than values.
            shapeDrawable.getPaint().setColor(drawColors[i % drawColors.length]);
            shapeDrawable.draw(canvas);
        }
        
        if (insideText != null) {
            // insideTextSize is truncated to whole dp before conversion to pixels.
            int textSize = LayoutHelper.dpToPixels(getContext(), (int) insideTextSize);
            insideTextPaint.setTextSize(textSize);
            float textWidth = insideTextPaint.measureText(insideText, 0, insideText.length());
            
            float textCenterX = canvasLocationX + unshiftedDrawWidth / 2;
            float textStartX = textCenterX - textWidth / 2;
            // The baseline sits half the text size below the centre, so the text appears roughly
            // centred vertically.
            float textStartY = canvasLocationY + unshiftedDrawWidth / 2 + textSize / 2f;
            canvas.drawText(insideText, 0, insideText.length(), textStartX, textStartY, insideTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // A positive fixed size overrides the parent's measure spec completely.
        if (fixedSize > 0) {
            setMeasuredDimension(fixedSize, fixedSize);
            return;
        }
        
        int longAxisSize;
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            longAxisSize = Math.min(16384, width);
        } else {
            longAxisSize = 16384;
        }

        // A bounded height replaces the width-derived side, so width AT_MOST 300 with height
        // EXACTLY 500 measures 500 by 500; both axes are capped at 16384.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            longAxisSize = Math.min(16384, height);
        }
        
        setMeasuredDimension(longAxisSize, longAxisSize);
    }
    
    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }
    
    public void setInsideRadiusPercent(int insideRadiusPercent) {
        this.insideRadiusPercent = insideRadiusPercent;
        invalidate();
    }
    
    /**
     * Sets the text displayed at the center of the pie.
     */
    public void setInsideText(CharSequence insideText) {
        // No invalidate here; the text shows on the next redraw.
        this.insideText = insideText;
    }
    
    public void setInsideTextColor(int color) {
        insideTextPaint.setColor(color);
    }
    
    /**
     * Sets the size of text subtitle to display inside the pie (if any).
     * Size is in density-independent pixels.
     */
    public void setInsideTextSize(float scaledPixels) {
        this.insideTextSize = scaledPixels;
    }
    
    public void setInsideTextTypeface(Typeface typeface) {
        insideTextPaint.setTypeface(typeface);
    }
    
    /**
     * Takes effect on the next draw, since getSegmentAngle and onDraw read it directly.
     */
    public void setMarginAngle(float marginAngle) {
        this.marginAngle = marginAngle;
    }
    
    /**
     * Only setValues reads this, so it affects the next values set, not the current ones.
     */
    public void setMinimumNonZeroAngle(float angle) {
        this.minimumNonZeroAngle = angle;
    }
    
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        invalidate();
    }

    public void setShadowEnabled(boolean shadowEnable) {
        this.shadowEnabled = shadowEnable;
        invalidate();
    }

    /**
     * Sets a fixed pixel size of this view.
     */
    public void setSize(int size) {
        this.fixedSize = size;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        invalidate();
    }

    public void setValues(float[] values) {
        if (values == null) {
            values = DEFAULT_VALUES;
        }
        
        int[] segmentIndices = new int[values.length];
        int segmentCount = 0;
        float totalSize = 0;
        for (int i = 0; i < values.length; i++) {
            segmentIndices[i] = segmentCount;
            if (values[i] != 0) {
                segmentCount++;
                totalSize += values[i];
            }
        }
        
        float[] segmentSizes = new float[values.length];
        
        float minimumNonZeroSize;
        if (minimumNonZeroAngle > 0) {                      // needs to represent 1/360 if angle is 1
            // The minimum is that fraction of the raw total: with total 4 and 1.8 degrees, 4 * 1.8
            // / 360 = 0.02.
            minimumNonZeroSize = (totalSize * minimumNonZeroAngle) / 360; 
        } else {
            minimumNonZeroSize = 0;
        }
        
        float adjustedTotalSize = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == 0) {
                // Skip.
                continue;
            }
            segmentSizes[i] = Math.max(minimumNonZeroSize, values[i]);
            adjustedTotalSize += segmentSizes[i];
        }
        
        // The comparison runs after the new layout is computed and discards it when the values
        // match, so an equal array neither replaces the stored one nor triggers a redraw.
        if (this.values.length == values.length) {
            boolean modified = false;
            for (int i = 0; i < values.length; i++) {
                if (values[i] != this.values[i]) {
                    modified = true;
                    break;
                }
            }
            if (!modified) {
                return;
            }
        }
        
        // The caller's array is stored as is.
        this.values = values;
        this.segmentIndices = segmentIndices;
        this.segmentSizes = segmentSizes;
        this.totalSize = adjustedTotalSize;
        this.segmentCount = segmentCount;
        invalidate();
    }
}
