/*
 * Draws a stacked column chart from a ColumnData source, then overlays horizontal value lines with
 * labels, vertical x-axis grid lines, a title and a color-keyed legend, in that order. Horizontal
 * zoom and scroll, set directly or through PlotManager as a Plottable, choose which slice of the
 * columns is shown. When more columns would be visible than fit legibly, neighbouring columns are
 * averaged into one bar. Setters that change the picture call invalidate, and onDraw recomputes
 * all layout from the current fields on every pass.
 */
package nextapp.sp.ui.view.plot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import nextapp.sp.ui.actions.LayoutHelper;

public class ColumnPlot extends View implements Plottable {
    /**
     * Used whenever setData gets null: one series of ten columns whose values equal their index, 0
     * to 9, against a range of 0 to 10 with a baseline of 0, all in one color.
     */
    private static final ColumnData EMPTY_DATA = new ColumnData() {
        @Override
        public float getMaximum() {
            return 10f;
        }

        @Override
        public float getValue(int column, int series) {
            return column;
        }

        @Override
        public int getColor(int column, int series, float value) {
            return 0x1fffffff;
        }

        @Override
        public float getMinimum() {
            return 0f;
        }

        @Override
        public float getBaseline() {
            return 0f;
        }

        @Override
        public int getSeriesCount() {
            return 1;
        }

        @Override
        public int getColumnCount() {
            return 10;
        }
    };

    private final int titleColor = 0xffcfefcf;
    private final int shadowColor = 0xff000000;
    private final int majorGridColor = 0x2f000000;
    private final int minorGridColor = 0x17000000;
    private final int labelColor = 0xcfcfcfcf;
    private final int labelGravity = Gravity.END;

    private ColumnData data = EMPTY_DATA;
    /**
     * Zoom 1 shows every column and zoom z shows 1/z of them; scroll runs from 0 (left end) to 1
     * (right end) and starts centred.
     */
    private float horizontalZoom = 1;
    private float horizontalScroll = 0.5f;

    private boolean mergedColumns = true;
    private final float maxColumnWidth;

    private Legend2 legend;
    private String title;
    /**
     * When positive, replaces the height in onMeasure; it is read only there, so setHeight takes
     * effect on the next layout pass.
     */
    private int fixedHeight = 0;

    private PlotData xAxis;
    private LabeledPlotData yAxis;

    private final Rect columnRect = new Rect();
    private final Paint fillPaint;
    private final Paint textPaint;

    private final int textSize;
    private final int labelSize;

    public ColumnPlot(Context context) {
        this(context, null);
    }

    public ColumnPlot(Context context, AttributeSet attrs) {
        super(context, attrs);

        maxColumnWidth = 0;

        fillPaint = new Paint();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        textSize = LayoutHelper.dpToPixels(context, 10);
        labelSize = textSize;

        initPaints();
    }

    private void initPaints() {
        textPaint.setShadowLayer(textSize / 20f, textSize / 20f, textSize / 20f, shadowColor);
    }

    public ColumnData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        System.currentTimeMillis();

        final int viewWidth = getMeasuredWidth();
        final int viewHeight = getMeasuredHeight();

        final int columnCount = data.getColumnCount();
        final int seriesCount = data.getSeriesCount();
        // Visible fraction of the columns, 1/zoom, e.g. 0.25 at zoom 4.
        final float columnsPerPixel = 1f / horizontalZoom;
        final float maxColumns = Math.min(320, viewWidth / 3);

        // Determine how many columns should be merged into one for display.
        final int columnMergeFactor;
        // Example: 1000 columns on a 600 px view at zoom 1 give maxColumns min(320, 200) = 200;
        // 1000 > 200, so the factor is ceil(1000 / 200) = 5 and each bar averages five columns.
        // With merging off every column is drawn however narrow.
        if (mergedColumns && (columnsPerPixel * columnCount) > maxColumns) {
            columnMergeFactor = (int) Math.ceil((columnsPerPixel * columnCount) / maxColumns);
        } else {
            columnMergeFactor = 1;
        }

        // Determine the range of columns which are visible.
        final int mergedColumnCount = columnCount / columnMergeFactor + (columnCount % columnMergeFactor == 0 ? 0 : 1);
        // mergedColumnCount, computed just above, rounds up so a final partial group still gets a
        // bar, e.g. 1000 columns merged by 3 give 334.
        final int visibleColumnCount = (int) Math.ceil(mergedColumnCount * columnsPerPixel);
        // Offset of the first visible bar: scroll times the number of bars lying off screen. At
        // zoom 4 the same 1000 columns merge by 2 into 500 bars, 125 are visible, and scroll 0.5
        // gives (500 - 125) * 0.5 = 187.5.
        final float firstColumnF = Math.max(0, (mergedColumnCount - (mergedColumnCount * columnsPerPixel)) * horizontalScroll);
        final int firstColumn = (int) Math.floor(firstColumnF);
        // One bar beyond the visible count covers the bar the fractional offset pulls in at the
        // right edge; the result is capped at the bar count.
        final int lastColumn = Math.min(mergedColumnCount, firstColumn + visibleColumnCount + 1);

        final float min = data.getMinimum();
        final float max = data.getMaximum();
        final float baseline = data.getBaseline();

        final float range = max - min;
        // Bar width such that the visible bars exactly fill the view, e.g. 600 / 125 = 4.8 px.
        final float columnWidth = ((float) viewWidth) / (mergedColumnCount * columnsPerPixel);
        final float overallMaxColumnWidth = Math.min(maxColumnWidth, columnWidth / 3);
        // Pixel shift for the fractional part of the offset, e.g. (187 - 187.5) * 4.8 = -2.4, so
        // scrolling moves smoothly instead of a whole bar at a time.
        final float scrollPixel = (firstColumn - firstColumnF) * columnWidth;

        fillPaint.setStyle(Paint.Style.FILL);

        // Show columns.
        for (int rawColumn = firstColumn; rawColumn < lastColumn; ++rawColumn) {
            int column = rawColumn - firstColumn;
            // Positive values stack upward from the baseline, negative values downward.
            float positiveTop = baseline, negativeBottom = baseline;

            for (int s = 0; s < seriesCount; ++s) {
                float value;
                if (columnMergeFactor == 1) {
                    value = data.getValue(rawColumn, s);
                    fillPaint.setColor(data.getColor(rawColumn, s, value));
                } else {
                    // Averages the group: sums up to columnMergeFactor source columns starting at
                    // clip, stopping at columnCount, then divides by the full factor; the color
                    // comes from the group's first source column.
                    int clip = rawColumn * columnMergeFactor;
                    value = 0;
                    for (int i = 0; i < columnMergeFactor && (i + clip) < columnCount; ++i) {
                        value += data.getValue(clip + i, s);
                    }
                    value /= columnMergeFactor;
                    fillPaint.setColor(data.getColor(clip, s, value));
                }

                float startValue, endValue;
                if (value < baseline) {
                    startValue = negativeBottom;
                    endValue = negativeBottom + (value - baseline);
                    negativeBottom = endValue;
                } else {
                    startValue = positiveTop;
                    endValue = positiveTop + (value - baseline);
                    positiveTop = endValue;
                }

                // Positions as fractions of the min-to-max range, 0 at the bottom of the view.
                // Example: min 0, max 100, baseline 0 and series values 30 then 50 give segments 0
                // to 0.3 and 0.3 to 0.8.
                float startFraction = (startValue - min) / range;
                float endFraction = (endValue - min) / range;

                // Segments wholly below min or above max are not drawn; those crossing an edge are
                // clipped by the clamps below.
                if (endFraction < 0 || startFraction > 1) {
                    continue;
                }

                float bottom = Math.max(0f, startFraction);
                // top is measured down from the view's top edge; on a 200 px view the 0.3 to 0.8
                // segment spans y 40 to 140.
                float top = 1f - Math.min(1f, endFraction);
                float columnGap = overallMaxColumnWidth / 2f;

                // Horizontal extent of slot column, shifted by scrollPixel and inset by columnGap
                // on each side.
                columnRect.set((int) ((column * columnWidth) + scrollPixel + columnGap) + 0,
                        (int) (top * viewHeight),
                        (int) (((column + 1) * columnWidth) + scrollPixel - columnGap) + 0,
                        (int) ((1f - bottom) * viewHeight));

                canvas.drawRect(columnRect, fillPaint);
            }
        }

        if (yAxis != null) {
            // Show value lines
            fillPaint.setColor(majorGridColor);
            fillPaint.setStrokeWidth(textSize / 10f);
            int yMarkerCount = yAxis.getCount();

            // Initialize text painting for value labels
            textPaint.setColor(labelColor);
            textPaint.setTextSize(labelSize);

            // Draw value lines and labels.
            for (int i = 0; i < yMarkerCount; ++i) {
                float value = yAxis.getValue(i);
                // Markers use the same min-to-max scale as the bars. Lines within one pixel of the
                // top or bottom edge are skipped, but the label is still drawn, right-aligned half
                // a text size from the right edge with its baseline one label height below the
                // line.
                float percentValue = (value - min) / range;
                float y = viewHeight - (percentValue * viewHeight);
                if (y > 1 && y < (viewHeight - 1)) {
                    canvas.drawLine(0, y, viewWidth, y, fillPaint);
                }
                String label = yAxis.getLabel(i);
                if (label != null) {
                    float labelWidth = textPaint.measureText(label);
                    canvas.drawText(label, viewWidth - labelWidth - (textSize / 2), y + labelSize, textPaint);
                }
            }
        }

        if (xAxis != null) {
            // Ticks are recomputed from the current scroll and zoom before each draw; their values
            // are taken as fractions of the view width.
            xAxis.computeTicks(horizontalScroll, horizontalZoom);
            int xMarkerCount = xAxis.getCount();

            for (int i = 0; i < xMarkerCount; ++i) {
                float x = (float) (xAxis.getValue(i)) * viewWidth;
                if (x > 1 && x < (viewWidth - 1)) {
                    if (xAxis.isMajorTick(i)) {
                        fillPaint.setColor(majorGridColor);
                        fillPaint.setStrokeWidth(textSize / 10f);
                    } else {
                        fillPaint.setColor(minorGridColor);
                        fillPaint.setStrokeWidth(textSize / 16f);
                    }
                    canvas.drawLine(x, 0, x, viewHeight, fillPaint);

                }
            }
        }

        // textY tracks the baseline of the last text row; the title and each legend row move it
        // down by 1.5 text sizes, stacking them from the top left.
        float textY = 0;
        if (title != null) {
            textPaint.setColor(titleColor);
            textPaint.setTextSize(textSize * 1.25f);
            textY += textSize * 1.5f;
            canvas.drawText(title, textSize / 2, textY, textPaint);
        }

        if (legend != null) {
            int legendCount = legend.getCount();
            textPaint.setTextSize(textSize * .9f);
            for (int i = 0; i < legendCount; ++i) {
                String key = legend.getLabel(i);
                int color = legend.getColor(i);
                // Entries with color 0 are skipped and take no row, which hides ArrayLegend labels
                // that have no matching color.
                if (color != 0) {
                    textY += textSize * 1.5f;
                    fillPaint.setColor(color);
                    // The swatch is a half-text-size square starting at x = textSize just above
                    // the baseline, followed by the uppercased label in the same color.
                    canvas.drawRect(textSize, (textY - (5 * textSize / 8)), (textSize * 3 / 2), (textY - (textSize / 8)), fillPaint);
                    if (key != null) {
                        textPaint.setColor(color);
                        canvas.drawText(key.toUpperCase(), textSize * 2, textY, textPaint);
                    }
                }
            }
        }

        System.currentTimeMillis();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Width honours an exact spec; otherwise it is the spec size raised to at least 50 sp.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                int minimumWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        50f, getContext().getResources().getDisplayMetrics());
                width = Math.max(MeasureSpec.getSize(widthMeasureSpec), minimumWidth);
        }

        int height;
        // A positive fixedHeight overrides whatever height the parent asks for.
        if (fixedHeight > 0) {
            height = fixedHeight;
        } else {
            switch (MeasureSpec.getMode(heightMeasureSpec)) {
                case MeasureSpec.EXACTLY:
                    height = MeasureSpec.getSize(heightMeasureSpec);
                    break;
                default:
                    int minimumHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            50f, getContext().getResources().getDisplayMetrics());
                    height = Math.max(MeasureSpec.getSize(heightMeasureSpec), minimumHeight);
                    break;
            }
        }

        setMeasuredDimension(width, height);
    }

    public void setData(ColumnData data) {
        // Null resets to EMPTY_DATA, so onDraw never reads from a null source.
        this.data = data == null ? EMPTY_DATA : data;
        invalidate();
    }

    public void setHeight(int height) {
        fixedHeight = height;
    }

    @Override
    public void setHorizontalScrollPosition(float horizontalScroll) {
        // Clamped to 0..1; e.g. 1.3 becomes 1, the right end.
        this.horizontalScroll = Math.max(0, Math.min(1, horizontalScroll));
        invalidate();
    }

    @Override
    public void setHorizontalZoom(float horizontalZoom) {
        // Clamped to 1..1000, so zooming out stops at the full set of columns.
        this.horizontalZoom = Math.max(1f, Math.min(1000f, horizontalZoom));
        invalidate();
    }

    public void setLegend(Legend2 legend) {
        this.legend = legend;
        invalidate();
    }

    public void setMergedColumnRendering(boolean merge) {
        this.mergedColumns = merge;
    }

    public void setTitle(int resourceId) {
        setTitle(resourceId == 0 ? null : getResources().getString(resourceId));
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    @Override
    public void setXAxis(PlotData xAxis) {
        this.xAxis = xAxis;
        invalidate();
    }

    public void setYAxis(LabeledPlotData yAxis) {
        this.yAxis = yAxis;
        invalidate();
    }
}
