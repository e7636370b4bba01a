/*
 * Draws a bar chart of a DataModel's values. Each bar fills an equal slot of the width and reaches
 * from a threshold line toward its value, scaled between the model's min and max. Optional
 * horizontal ticks with labels, vertical guide lines, a border and a caption in the lower left are
 * drawn over the bars. Setters store state and ask for a redraw, and onDraw reads the model again
 * on every pass. onMeasure defaults to 50sp in each direction unless the parent or a fixed height
 * sets the size.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.graphics.Canvas;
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

import nextapp.sp.ui.actions.LayoutHelper;

public class ColumnPlot extends View {
	/**
	 * Gives models that only supply values a default coloring, a blend between two greens chosen
	 * by each bar's relative height.
	 */
	public abstract static class BaseDataModel implements DataModel {
        @Override
        public int getColor(int index, float value, float position) {
            // A position of 0 gives the second color and a position of 1 gives the first, because
            // blendColors gives weight w to its first argument.
            return blendColors(0xff2f7f4f, 0xffafcfaf, position);
        }
	}

    /**
     * getCount sets how many equal slots the width is split into, and getMin and getMax map values
     * to heights. getThreshold is the level that bars grow from. getColor receives the index, the
     * raw value and the relative height clamped to 0 to 1.
     */
    public interface DataModel {
        float getMax();

        float getMin();

        int getCount();

        float getValue(int index);

        float getThreshold();

        int getColor(int index, float value, float position);
    }

    /**
     * This placeholder is used when no data is set. It holds ten zero values on a 0 to 10 scale
     * with threshold 0, so every bar has zero height and only the decorations show.
     */
    private static final DataModel emptyModel = new BaseDataModel() {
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

        @Override
        public float getThreshold() {
            return 0;
        }

        @Override
        public int getCount() {
            return 10;
        }
    };

    /**
     * Mixes two colors channel by channel after clamping the weight w to 0 to 1. c0 gets the share
     * w and c1 gets 1 - w, so w = 0.25 with red channels of 0 and 200 gives 0*0.25 + 200*0.75 =
     * 150.
     */
    public static int blendColors(int c0, int c1, float w) {
        w = Math.max(0, Math.min(1, w));
        float w0 = 1 - w;

        float a0 = c0 >> 24;
        float r0 = (c0 >> 16) & 0xff;
        float g0 = (c0 >> 8) & 0xff;
        float b0 = c0 & 0xff;

        float a1 = c1 >> 24;
        float r1 = (c1 >> 16) & 0xff;
        float g1 = (c1 >> 8) & 0xff;
        float b1 = c1 & 0xff;

        float a = (a0 * w) + (a1 * w0);
        float r = (r0 * w) + (r1 * w0);
        float g = (g0 * w) + (g1 * w0);
        float b = (b0 * w) + (b1 * w0);

        return ((int) a << 24) | ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    private CharSequence label;

    private CharSequence loadingText;

    private DataModel data = emptyModel;

    /**
     * A stroke-only rectangle drawn around the whole view when borderColor is not zero.
     */
    private final ShapeDrawable border;

    /**
     * A value of zero turns the border off, and the same zero-means-off rule holds for guideColor
     * and textShadowColor.
     */
    private int borderColor = 0;

    private int guideColor = 0x7fafafaf;

    private int textShadowColor = 0;

    private int textColor = 0xffffffff;

    private boolean loading;

    private final Paint fillPaint;

    private final Rect barRect;

    /**
     * Keys are fractions of the plot height measured from the top, and a null value draws the line
     * with no label. Adding a position again replaces its label.
     */
    private final Map<Float, String> tickLabels = new HashMap<Float, String>();

    /**
     * These are fractions of the plot width where vertical guide lines are drawn.
     */
    private final Set<Float> guideLines = new HashSet<Float>();

    /**
     * This is the base text size in pixels (10dp). The default bar gap is a fifth of it, and the
     * caption uses five quarters of it.
     */
    private final int textSize;

    private final int gap;

    private final Paint textPaint;

    /**
     * When set, this value overrides whatever height the parent offers.
     */
    private Integer fixedHeight;

    /**
     * A value of zero or less falls back to the fixed gap.
     */
    private float columnWidthRatio;

    public ColumnPlot(Context context) {
        this(context, null);
    }

    public ColumnPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = LayoutHelper.dpToPixels(context, 10);
        gap = textSize / 5;
        border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(0xffffffff);
        border.getPaint().setStyle(Paint.Style.STROKE);
        barRect = new Rect();
        fillPaint = new Paint();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    public void addTick(float position) {
        tickLabels.put(position, null);
        invalidate();
    }

    public void addTickLabel(float position, String label) {
        tickLabels.put(position, label);
        invalidate();
    }

    public void addGuideLine(float position) {
        guideLines.add(position);
        invalidate();
    }

    public DataModel getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (borderColor != 0) {
            border.getPaint().setColor(borderColor);
            border.setBounds(0, 0, width, height);
            border.draw(canvas);
        }

        // Bar plot portion
        width -= 2;
        // One pixel is kept free on each side for the border, and later coordinates add 1 to move
        // inside it.
        int plotHeight = height - 2;
        int entryCount = data.getCount();
        float minValue = data.getMin();
        float maxValue = data.getMax();
        float threshold = data.getThreshold();
        // For example, 100 usable pixels and 10 entries give 10px slots.
        float barWidth = width / (float) entryCount;
        // With no ratio set, the gap is the fixed gap but never more than a third of a slot, so
        // narrow slots still show bars. A ratio of 0.8 on a 10px slot gives a 2px gap.
        float actualGap = columnWidthRatio > 0 ? barWidth * (1 - columnWidthRatio) : Math.min(gap, barWidth / 3);
        fillPaint.setStyle(Paint.Style.FILL);

        // A threshold below min is treated as min, and then every bar rises from the bottom.
        float thresholdHeight = Math.max(0, threshold - minValue);
        float totalHeight = maxValue - minValue;
        float thresholdHeightPercent = Math.min(1, thresholdHeight / totalHeight);

        for (int i = 0; i < entryCount; i++) {
            float entryValue = data.getValue(i);
            float entryHeight = entryValue - minValue;
            // Values are clamped to the range, so anything below min gives 0 and anything above
            // max gives 1.
            float entryHeightPercent = Math.min(1, Math.max(0, entryHeight) / totalHeight);

            int color = data.getColor(i, entryValue, entryHeightPercent);

            fillPaint.setColor(color);

            int top;
            int bottom;
            // With min 0, max 10, threshold 5 and plotHeight 100, the threshold line sits at y 51.
            // A value of 8 fills from y 21 down to 51, and a value of 2 fills from 51 down to 81.
            if (entryValue >= threshold) {
                top = (int) (plotHeight * (1 - entryHeightPercent)) + 1;
                bottom = (int) (plotHeight * (1 - thresholdHeightPercent)) + 1;
            } else {
                top = (int) (plotHeight * (1 - thresholdHeightPercent)) + 1;
                bottom = (int) (plotHeight * (1 - entryHeightPercent)) + 1;
            }

            // Half the gap is cut from each side of the slot so the bar stays centered. With a
            // 10px slot and a 2px gap, bar 0 spans x 2 to 10.
            barRect.set((int) (barWidth * i + actualGap / 2) + 1, top, (int) (barWidth * (i + 1)
                    - actualGap / 2) + 1, bottom);
            canvas.drawRect(barRect, fillPaint);
        }

        fillPaint.setColor(guideColor);
        textPaint.setTextSize(textSize);

        for (Float tickValue : tickLabels.keySet()) {
            // A tick at 0.25 on a 100px plot is drawn at y 25. The label's baseline sits one text
            // height lower, so the text hangs below the line.
            int ySize = (int) (tickValue * plotHeight);

            // Tick lines use the guide color and are skipped when it is zero, but their labels are
            // still drawn.
            if (guideColor != 0) {
                canvas.drawLine(0, ySize, width, ySize, fillPaint);
            }

            String tickLabel = tickLabels.get(tickValue);
            if (tickLabel != null) {
                // Two shadow copies, one up and to the left and one down and to the right of the
                // final text, frame it before the text color is drawn on top.
                if (textShadowColor != 0) {
                    textPaint.setColor(textShadowColor);
                    canvas.drawText(tickLabel, 0, tickLabel.length(), textSize / 3 - 2, ySize
                            + textPaint.getTextSize() - 2, textPaint);
                    canvas.drawText(tickLabel, 0, tickLabel.length(), textSize / 3, ySize
                            + textPaint.getTextSize(), textPaint);
                }
                textPaint.setColor(textColor);
                canvas.drawText(tickLabel, 0, tickLabel.length(), textSize / 3 - 1, ySize
                        + textPaint.getTextSize() - 1, textPaint);
            }
        }

        // Guide lines span the full plot height, and none are drawn when guideColor is zero.
        if (guideColor != 0) {
            for (Float guideValue : guideLines) {
                int xSize = (int) (guideValue * width);
                canvas.drawLine(xSize, 0, xSize, plotHeight, fillPaint);
            }
        }

        // Label portion
        CharSequence text = (loading && loadingText != null) ? loadingText : label;
        // While loading, loadingText replaces the caption if it was set, and otherwise the normal
        // label shows.
        if (text != null) {
            // The caption is drawn at five quarters of the base size, with its baseline half the
            // base size above the bottom edge. Its shadow sits 1px right and 1px down.
            textPaint.setTextSize((textSize * 5) / 4);
            if (textShadowColor != 0) {
                textPaint.setColor(textShadowColor);
                canvas.drawText(text, 0, text.length(), (textSize / 2) + 1, height - (textSize / 2)
                        + 1, textPaint);
            }
            textPaint.setColor(textColor);
            canvas.drawText(text, 0, text.length(), (textSize / 2), height - (textSize / 2),
                    textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        // Width uses the exact size when the parent requires it, and otherwise 50sp capped by any
        // maximum the parent gives.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            width = Math.min(MeasureSpec.getSize(widthMeasureSpec),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext()
                            .getResources().getDisplayMetrics()));
        } else {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext()
                    .getResources().getDisplayMetrics());
        }

        int height;
        // Height follows the same rule unless setHeight has fixed it.
        if (fixedHeight == null) {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(MeasureSpec.getSize(heightMeasureSpec),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50,
                                getContext().getResources().getDisplayMetrics()));
            } else {
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50,
                        getContext().getResources().getDisplayMetrics());
            }
        } else {
            height = fixedHeight;
        }
        setMeasuredDimension(width, height);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    /**
     * Share of each column's slot that its bar fills (0.5 gives bars as wide as the gaps); 0 keeps
     * the default gap.
     */
    public void setColumnWidthRatio(float columnWidthRatio) {
        this.columnWidthRatio = columnWidthRatio;
        invalidate();
    }

    public void setData(DataModel data) {
        // Null brings back the empty placeholder, so onDraw always has a model to read.
        this.data = (data == null ? emptyModel : data);
        invalidate();
    }

    public void setGuideColor(int guideColor) {
        this.guideColor = guideColor;
        invalidate();
    }

    public void setHeight(int height) {
        // This value is read in onMeasure, so the new height applies at the next measure pass.
        this.fixedHeight = height;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
        invalidate();
    }

    public void setLoading(boolean loading) {
        // This flag only changes which caption text onDraw shows.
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
}
