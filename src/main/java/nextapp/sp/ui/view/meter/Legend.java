package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import nextapp.sp.R;
import nextapp.sp.StyleResources;
import nextapp.sp.ui.actions.LayoutHelper;

/**
 * Grid of colored blocks, each followed by its name. When values are set, each block shows its
 * share of their sum as a percentage.
 */
public class Legend extends View {
    private final int unit;

    private int margin;

    private int columnSpacing;

    private final int verticalPad;

    private final int horizontalPad;

    private final int rowSpacing;

    private final TextPaint textPaint;

    private int columns = 1;

    private float textSize = 14;

    private int textColor = 0;

    private Integer blockTextColor = null;

    private final Rect textBounds = new Rect();

    private final Paint blockPaint = new Paint();

    // Internal state and calculations
    private int itemWidth;

    private String measureText;

    private int[] itemWidths;

    private String[] names;

    private float[] values;

    private int[] colors;

    private int blockWidth;

    private int itemCount = 0;

    /**
     * Create a Legend
     * 
     * @param context The context.
     */
    public Legend(Context context) {
        this(context, null, R.attr.legendStyle);
    }

    /**
     * Create a Legend
     * 
     * @param context The context.
     * @param attrs An attribute set.
     */
    public Legend(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.legendStyle);
    }

    /**
     * Create a Legend
     * 
     * @param context The context.
     * @param attrs An attribute set.
     * @param defStyle Default style.
     */
    public Legend(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        unit = LayoutHelper.spToPixels(context, 10);

        // Margin and column spacing both start at 5sp.
        margin = columnSpacing = LayoutHelper.spToPixels(context, 5);
        blockWidth = LayoutHelper.spToPixels(getContext(), 25);
        verticalPad = unit / 5;
        horizontalPad = unit / 5;
        rowSpacing = unit / 5;

        setWillNotDraw(false);
        // Must follow the unit assignment, since setTextSize scales by unit: 11 becomes 1.1 times
        // 10sp in pixels.
        setTextSize(11);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleResources.MeterStyles.Legend, defStyle,
                R.style.Legend);
        try {
            // Opaque black is used when the style gives no text color.
            textColor = a.getColor(0, 0xff000000);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Nothing is drawn until both colors and names are set; values are optional.
        if (colors == null) return;
        if (names == null) return;
        // With values, only items that have both a name and a value are drawn.
        int itemCount = (values == null ? names.length : Math.min(values.length, names.length));
        float valueSum = 0;
        if (values != null) {
            for (int i = 0; i < itemCount; i++) {
                valueSum += values[i];
            }
        }

        textPaint.setTextSize(textSize);
        // "Py" covers both ascender and descender, so the row height does not depend on the actual
        // names.
        textPaint.getTextBounds("Py", 0, 2, textBounds);
        int rowHeight = textBounds.height() + (2 * verticalPad);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        int offsetX = 0;
        int offsetY = 0;

        for (int i = 0; i < itemCount; i++) {
            // Items fill rows left to right: with 2 columns, item 5 goes to row 2, column 1.
            int rowItem = i % columns;
            int row = i / columns;
            // Each earlier column adds the block width, margin, column spacing and that column's
            // widest text from itemWidths.
            offsetX = rowItem * (itemWidth + margin + columnSpacing);
            for (int j = 0; j < rowItem; j++) {
                offsetX += itemWidths[j];
            }
            offsetY = row * (rowHeight + rowSpacing);
            textBounds.set(offsetX, offsetY, offsetX + itemWidth, offsetY + rowHeight);

            // Colors repeat when there are fewer colors than items.
            blockPaint.setColor(colors[i % colors.length]);
            canvas.drawRect(textBounds, blockPaint);

            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setFakeBoldText(false);
            textPaint.setColor(textColor);

            // The name starts after the block plus the margin.
            if (names[i] != null) {
                canvas.drawText(names[i], margin + offsetX + itemWidth, (offsetY - fontMetrics.ascent + verticalPad),
                        textPaint);
            }

            if (values != null && i < values.length) {
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setFakeBoldText(true);
                // With values 1 and 299, 0.33% rounds to 0 and 99.67% rounds to 100.
                int percent = Math.round((values[i] * 100f) / valueSum);
                String valueString;
                // A nonzero item never shows 0%, and an item short of the whole sum never shows
                // 100%.
                if (percent == 0 && values[i] > 0) {
                    valueString = "<1%";
                } else if (percent == 100 && values[i] != valueSum) {
                    valueString = ">99%";
                } else {
                    valueString = percent + "%";
                }

                int tw = (int) textPaint.measureText(valueString);
                // The percent is right-aligned inside the block, horizontalPad from its right
                // edge.
                int valueWidth = itemWidth - horizontalPad - tw;
                int baseline = (int) (-fontMetrics.ascent + verticalPad);

                float stringX;
                float stringY;
                // Without a block text color, white text is drawn over four translucent black
                // offset copies, so it stands out on any block color.
                if (blockTextColor == null) {
                    float shadowSize = unit / 10;
                    textPaint.setColor(0x7f000000);
                    stringX = offsetX + valueWidth;
                    stringY = (offsetY + baseline);
                    canvas.drawText(valueString, stringX - shadowSize / 2, stringY + shadowSize, textPaint);
                    canvas.drawText(valueString, stringX - shadowSize / 2, stringY - shadowSize / 2, textPaint);
                    canvas.drawText(valueString, stringX + shadowSize, stringY + shadowSize, textPaint);
                    canvas.drawText(valueString, stringX + shadowSize, stringY - shadowSize / 2, textPaint);
                    textPaint.setColor(0xffffffff);
                } else {
                    textPaint.setColor(blockTextColor);
                    stringX = offsetX + valueWidth;
                    stringY = (offsetY + baseline);
                }
                canvas.drawText(valueString, stringX, stringY, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A block is wide enough for "100%" plus padding, and never narrower than blockWidth.
        itemWidth = (int) Math.max(Math.ceil(textPaint.measureText("100%")) + 2 * horizontalPad, blockWidth);

        int width;
        int widthMode = MeasureSpec.getMode(widthSpec);
        int height;
        // A count set by setItemCount takes precedence. Without names, space for 4 items is
        // reserved.
        int itemCount = (this.itemCount > 0 ? this.itemCount
                : (names == null ? 4 : (values == null ? names.length : Math.min(values.length, names.length))));

        // Ceiling division: 5 items in 2 columns need 3 rows.
        int rows = (itemCount / columns) + (itemCount % columns == 0 ? 0 : 1);
        // Rows times the row pitch, minus the spacing after the last row.
        height = ((rows * (textBounds.height() + 2 * verticalPad + rowSpacing)) - rowSpacing);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthSpec);
        } else {
            // Determine width
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setFakeBoldText(true);
            textPaint.getTextBounds("Py", 0, 2, textBounds);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setFakeBoldText(false);

            itemWidths = new int[columns];
            for (int i = 0; i < itemCount; i++) {
                int column = i % columns;
                // measureText, when set, sizes every column. Otherwise each column takes its
                // widest name, and missing names measure as "Sample Item Text".
                String itemText = (measureText == null ? (names == null || i >= names.length || names[i] == null ? "Sample Item Text"
                        : names[i])
                        : measureText);
                int itemTextWidth = (int) Math.ceil(textPaint.measureText(itemText));
                if (itemTextWidth > itemWidths[column]) {
                    itemWidths[column] = itemTextWidth;
                }
            }

            width = 0;
            for (int i = 0; i < itemWidths.length; i++) {
                width += itemWidths[i];
                width += ((itemWidth + margin + columnSpacing) * columns - columnSpacing);
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Sets a specific color for use when drawing block text. Defaults to a contrast shadow for any color.
     * 
     * @param blockTextColor Block text color.
     */
    public void setBlockTextColor(int blockTextColor) {
        this.blockTextColor = blockTextColor;
    }

    /**
     * Sets the width of the colored blocks used in the legend.
     * 
     * @param blockWidth The color block width.
     */
    public void setBlockWidth(int blockWidth) {
        // Read only in onMeasure; no layout is requested here.
        this.blockWidth = blockWidth;
    }

    /**
     * Sets the colors associated with each item
     * 
     * @param colors Colors.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setColumnCount(int columns) {
        // Clamped to at least 1, because draw and onMeasure divide and take modulo by it.
        this.columns = Math.max(1, columns);
    }

    /**
     * Sets the space between columns
     * 
     * @param columnSpacing The column space.
     */
    public void setColumnSpacing(int columnSpacing) {
        this.columnSpacing = columnSpacing;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        invalidate();
    }

    /**
     * Sets the margin between the colored swatch and its associated text
     * 
     * @param margin The margin.
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Sets the string used to measure text widths. In the event that this is set to null, the actual lengths of item names
     * (or some sample string) will be used.
     * 
     * @param measureText Text to use as the basis for calculating column widths.
     */
    public void setMeasureText(String measureText) {
        this.measureText = measureText;
        // Column widths depend on this text, so a new measure pass is needed.
        requestLayout();
    }

    /**
     * Sets the names associated with each legend item
     * 
     * @param names Item names.
     */
    public void setNames(String[] names) {
        this.names = names;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Sets the text size in device-independent points.
     * 
     * @param textSize Text size in device-independent points.
     */
    public void setTextSize(float textSize) {
        // Scaled by unit, which is 10sp in pixels, so 11 gives 1.1 times unit.
        this.textSize = textSize * unit / 10;
    }

    /**
     * Sets the values associated with each legend item
     * 
     * @param values Item values.
     */
    public void setValues(float[] values) {
        this.values = values;
        invalidate();
    }
}
