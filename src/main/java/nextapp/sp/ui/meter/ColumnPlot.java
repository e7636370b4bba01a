/*
 * Draws a row of vertical bars, one per data point, scaled between the data's minimum and maximum
 * and anchored to its baseline. It can also draw horizontal marks with optional labels, vertical
 * guides, a border and a caption in the bottom-left corner. Callers supply a PlotData through
 * setData, and onDraw asks it for the count, range, baseline, each value and each color on every
 * draw, so the plot always shows the data object's current state. The add and set methods only
 * store state and invalidate, leaving all geometry to onDraw. onMeasure picks the size from the
 * parent's spec, or from an explicit height when one is set.
 */
package nextapp.sp.ui.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.sp.ui.util.DensityUtil;

/**
 * Displays a column plotting graphic.
 */
public class ColumnPlot extends View {
    
    /**
     * Placeholder data used until setData is called: ten values of 0 on a 0 to 10 range with a
     * baseline of 0. Each bar's top and bottom therefore coincide, so no bar has visible height.
     */
    private static class DefaultPlotData extends BasePlotData {
        
        @Override
        public int getCount() {
            return 10;
        }

        @Override
        public float getBaseline() {
            return 0;
        }

        @Override
        public float getMax() {
            return 10;
        }

        @Override
        public float getMin() {
            return 0;
        }

        @Override
        public float getValue(int index) {
            return 0;
        }
    }

    /**
     * Mixes two ARGB colors channel by channel, weighting color1 by percent and color2 by the
     * remainder, after clamping percent to 0..1. For example, at 0.25 a blue channel of 80 in
     * color1 and 180 in color2 gives 80 * 0.25 + 180 * 0.75 = 155.
     */
    public static int blendColors(int color1, int color2, float percent) {
        percent = Math.max(0f, Math.min(1.0f, percent));
        float inversePercent = 1.0f - percent;
        int bluePart = (int) (((color1 & 0xff) * percent) + ((color2 & 0xff) * inversePercent));
        int alphaPart = (int) (((color1 >> 24) * percent) + ((color2 >> 24) * inversePercent));
        int redPart = (int) (((color1 >> 16 & 0xff) * percent) + ((color2 >> 16 & 0xff) * inversePercent));
        int greenPart = (int) (((color1 >> 8 & 0xff) * percent) + ((color2 >> 8 & 0xff) * inversePercent));
        return bluePart | (alphaPart << 24 | redPart << 16 | greenPart << 8);
    }

    public ColumnPlot(final Context context) {
        this(context, null);
    }

    /**
     * Gap trimmed from the sides of each bar; it starts at a fifth of textSize.
     */
    private int barSpacing;
    private final ShapeDrawable background;
    
    private final Rect bounds;
    
    private int borderColor = Color.TRANSPARENT;
    private final Paint fillPaint;
    
    private CharSequence label;
    /**
     * onDraw dereferences this without a null check, so setData must be given a non-null object.
     */
    private PlotData data = new DefaultPlotData();
    /**
     * Keyed by height fraction. A null value means a line without text, and adding the same
     * fraction again replaces its label.
     */
    private Map<Float, String> markLabels = new HashMap<Float, String>();
    /**
     * Width fractions for vertical guides; adding a fraction that is already present changes
     * nothing.
     */
    private Set<Float> guideMarks = new HashSet<Float>();
    private int guideColor = 0x7fafafaf;
    /**
     * Explicit height from setHeight; null lets onMeasure follow the parent's height spec.
     */
    private Integer height;
    private boolean loading;
    private CharSequence loadingText;
    private int textShadowColor = Color.TRANSPARENT;
    private int textColor = Color.WHITE;
    /**
     * Base text size in pixels, used for mark labels, for the caption (scaled by 5/4) and for the
     * text insets.
     */
    private final int textSize;
    private final Paint textPaint;

    public ColumnPlot(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        // Text size is the pixel value DensityUtil gives for 10, and bar spacing is derived from
        // it.
        textSize = DensityUtil.dipToPixels(context, 10);
        
        barSpacing = textSize / 5;
        background = new ShapeDrawable(new RectShape());
        background.getPaint().setColor(Color.WHITE);
        background.getPaint().setStyle(Paint.Style.STROKE);
        bounds = new Rect();
        fillPaint = new Paint();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    /**
     * Adds a vertical guide line at the specified fraction of the plot width.
     * 
     * @param fraction The fraction at which to display a guide line.
     */
    public void addGuide(float fraction) {
        guideMarks.add(fraction);
        invalidate();
    }

    /**
     * Adds an un-labeled mark at the specified fraction of the plot height.
     * 
     * @param fraction The fraction at which to add a mark.
     */
    public void addMark(final float fraction) {
        // Stores a null label, which onDraw treats as a line drawn without text.
        markLabels.put(fraction, null);
        invalidate();
    }

    /**
     * Adds a labeled mark at the specified fraction of the plot height.
     * 
     * @param fraction The fraction of the plot height at which to add a mark.
     * @param label The label for the mark.
     */
    public void addLabeledMark(float fraction, String label) {
        markLabels.put(fraction, label);
        invalidate();
    }

    /**
     * Returns the {@link PlotData} for this {@link ColumnPlot}.
     */
    public PlotData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The stroke-styled background outlines the full measured size, and only when a
        // non-transparent border color has been set.
        if (borderColor != Color.TRANSPARENT) {
            background.getPaint().setColor(borderColor);
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }

        // Reserves one pixel on each edge; the +1 added to the bar coordinates below shifts the
        // drawing inside that border.
        width -= 2;
        height -= 2;

        int count = data.getCount();
        float max = data.getMax();
        float min = data.getMin();
        float baseline = data.getBaseline();

        // Each bar gets an equal share of the inner width, and half of min(barSpacing, barWidth /
        // 3) is trimmed from each side. For example, an inner width of 100, a count of 10 and a
        // barSpacing of 4 give barWidth 10 and borderSize 3.33, so bar 0 spans x 2 to 9.
        float barWidth = ((float) width) / count;
        float borderSize = Math.min(barSpacing, barWidth / 3);
        
        fillPaint.setStyle(Paint.Style.FILL);
        
        // Maps data values onto 0..1 of the range. The inner max(0, …) clamps values below min to
        // 0, and the outer min clamps values above max to 1.
        float baselineFraction = Math.min(1, Math.max(0, baseline - min) / (max - min));
        
        for (int x = 0; x < count; ++x) {
            float value = data.getValue(x);
            float valueFraction = Math.min(1, Math.max(0, value - min) / (max - min));
            
            // The data object chooses each bar's color from the index, the raw value and its
            // fraction.
            fillPaint.setColor(data.getColor(x, value, valueFraction));
            int setBarTop;
            int setBarBottom;
            // Bars at or above the baseline grow upward from it and bars below it grow downward,
            // so top always lies above bottom on screen. Example: min 0, max 10, baseline 0, value
            // 7 and an inner height of 100 give top 1 + 30 = 31 and bottom 100 + 1 = 101.
            if (value >= baseline) {
                setBarTop = 1 + (int) (height * (1 - valueFraction));
                setBarBottom = (int) (height * (1 - baselineFraction)) + 1;
            } else {
                setBarBottom = (int) (height * (1 - valueFraction)) + 1;
                setBarTop = (int) (height * (1 - baselineFraction)) + 1;
            }
            bounds.set((int) ((x * barWidth) + (borderSize / 2)) + 1, setBarTop, (int) (((x + 1) * barWidth) - (borderSize / 2))
                    + 1, setBarBottom);
            canvas.drawRect(bounds, fillPaint);
        }

        fillPaint.setColor(guideColor);
        textPaint.setTextSize(textSize);
        // Mark fractions are measured down from the top, so 0.25 on an inner height of 100 draws
        // at y 25. The line is skipped when guideColor is transparent, but the label is still
        // drawn.
        for (Float markFloat : markLabels.keySet()) {
            float markFraction = markFloat;
            int markLevel = (int) (height * markFraction);
            if (guideColor != Color.TRANSPARENT) {
                canvas.drawLine(0, markLevel, width, markLevel, fillPaint);
            }
            
            String markLabel = markLabels.get(markFraction);
            if (markLabel != null) {
                // With a shadow color, the label is first drawn one pixel up-left and one pixel
                // down-right of the main text. The baseline sits a full text size below the mark,
                // so the text hangs beneath its line.
                if (textShadowColor != Color.TRANSPARENT) {
                    textPaint.setColor(textShadowColor);
                    canvas.drawText(markLabel, 0, markLabel.length(), (textSize / 3) - 2, markLevel + textPaint.getTextSize() - 2, textPaint);
                    canvas.drawText(markLabel, 0, markLabel.length(), (textSize / 3), markLevel + textPaint.getTextSize(), textPaint);
                }
                textPaint.setColor(textColor);
                canvas.drawText(markLabel, 0, markLabel.length(), (textSize / 3) - 1, markLevel + textPaint.getTextSize() - 1, textPaint);
            }
        }
        
        // Guides are vertical lines at a fraction of the inner width, drawn with the same paint as
        // the mark lines. They are skipped entirely when guideColor is transparent.
        if (guideColor != Color.TRANSPARENT) {
            for (Float guideMark : guideMarks) {
                float guideFraction = guideMark;
                int guideLevel = (int) (width * guideFraction);
                canvas.drawLine(guideLevel, 0, guideLevel, height, fillPaint);
            }
        }
        
        // The loading text replaces the label only while loading is true and loading text has been
        // set; otherwise the label is shown, even during loading.
        CharSequence labelToDraw = loading && loadingText != null ? loadingText : label;
        
        if (labelToDraw != null) {
            // The caption uses 5/4 of textSize in integer math (20 becomes 25). It sits half a
            // textSize in from the left edge and up from the bottom of the full measured height,
            // with an optional shadow one pixel down-right.
            textPaint.setTextSize(textSize * 5 / 4);
            if (textShadowColor != Color.TRANSPARENT) {
                textPaint.setColor(textShadowColor);
                canvas.drawText(labelToDraw, 0, labelToDraw.length(), (textSize / 2) + 1, getMeasuredHeight()
                        - (textSize / 2) + 1, textPaint);
            }
            textPaint.setColor(textColor);
            canvas.drawText(labelToDraw, 0, labelToDraw.length(), (textSize / 2), getMeasuredHeight() - (textSize / 2), textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth;
        int desiredHeight;

        int measurementMode = MeasureSpec.getMode(widthMeasureSpec);

        // For width, an exact spec is used as given, an at-most spec takes the smaller of its
        // limit and 50 sp, and unspecified or any other mode takes 50 sp.
        switch (measurementMode) {
        case MeasureSpec.AT_MOST:
            desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources()
                    .getDisplayMetrics());
            desiredWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), desiredWidth);
            break;
        case MeasureSpec.UNSPECIFIED:
            desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources()
                    .getDisplayMetrics());
            break;
        case MeasureSpec.EXACTLY:
            desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
            break;
        default:
            desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources()
                    .getDisplayMetrics());
        }

        // An explicit height from setHeight overrides the parent's height spec entirely; otherwise
        // height follows the same rules as width.
        Integer height = this.height;
        if (height == null) {
            measurementMode = MeasureSpec.getMode(heightMeasureSpec);

            switch (measurementMode) {
            case MeasureSpec.AT_MOST:
                desiredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources()
                        .getDisplayMetrics());
                desiredHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec), desiredHeight);
                break;
            case MeasureSpec.UNSPECIFIED:
                desiredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources()
                        .getDisplayMetrics());
                break;
            case MeasureSpec.EXACTLY:
                desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                desiredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources()
                        .getDisplayMetrics());
            }
        } else {
            desiredHeight = height;
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Sets the border color.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setData(PlotData data) {
        this.data = data;
        invalidate();
    }

    public void setGuideColor(int guideColor) {
        this.guideColor = guideColor;
        invalidate();
    }
    
    /**
     * Sets the height explicitly.  If this is not set, the height is determined by the parent.
     */
    public void setHeight(int height) {
        // This value is read only in onMeasure, so it takes effect at the next measure pass.
        this.height = height;
    }
    
    public void setLabel(CharSequence label) {
        this.label = label;
        invalidate();
    }
    
    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }
    
    public void setLoadingText(CharSequence loadingText) {
        this.loadingText = loadingText;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextShadowColor(int textShadowColor) {
        this.textShadowColor = textShadowColor;
        invalidate();
    }
    
    /**
     * Provides a default color per point that blends from the second color at fraction 0 to the
     * first at fraction 1.
     */
    public static abstract class BasePlotData implements PlotData {

        @Override
        public int getColor(int index, float value, float valueFraction) {
            return blendColors(0xff2f7f4f, 0xffafcfaf, valueFraction);
        }
    }
    
    /**
     * Contract that the plot queries on every draw. getCount sets the number of bars, and getValue
     * and getColor are called once for each index from 0 to getCount() - 1.
     */
    public interface PlotData {

        /**
         * Returns the baseline of the plot data.
         */
        float getBaseline();

        /**
         * Returns the color that should be used to display the specified value.
         * 
         * @param index The index of the point to determine the color for.
         * @param value The value to determine the displayed color for.
         * @param valueFraction The fraction of the distance between the minimum and maximum values at which the
         *            value of the point lies.
         */
        int getColor(int index, float value, float valueFraction);

        /**
         * Returns the number of data points to plot.
         */
        int getCount();
        
        /**
         * Returns the maximum data value to render to the plot.
         */
        float getMax();
        
        /**
         * Returns the minimum data value to render to the plot.
         */
        float getMin();

        /**
         * Returns the plot data value for the specified index.
         */
        float getValue(int index);
    }
}
