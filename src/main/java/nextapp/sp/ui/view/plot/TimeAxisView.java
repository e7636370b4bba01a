/*
 * Draws one row of time labels for the part of a LongRange that the current zoom and scroll make
 * visible, using the same viewport formula as ColumnPlot. Label spacing comes from
 * TimeIntervals.getMinorInterval for the visible span; labels sit at multiples of that spacing
 * counted from the start of a day and fade out near both edges. The 12- or 24-hour style and the
 * AM/PM strings are fixed at construction from the device setting and locale.
 */
package nextapp.sp.ui.view.plot;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.util.LongRange;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeAxisView extends View implements Plottable {
    private final boolean is24Hour;
    private final Locale locale;
    private final int textSize;
    private final int labelColor = 0xffffffff;
    private final int labelHeight;
    private final int shadowColor = 0xff000000;
    private final String amLabel;
    private final String pmLabel;
    /**
     * Scratch calendar in the default time zone, reused for the AM/PM names and for every label in
     * onDraw.
     */
    private final Calendar calendar = new GregorianCalendar();

    private final TextPaint textPaint;
    private float zoom = 1;

    private float scrollPosition = 0.5f;
    private LongRange dataSource;

    public TimeAxisView(Context context) {
        this(context, null);
    }

    public TimeAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = LayoutHelper.dpToPixels(context, 10);
        // labelHeight sets both the text size and the view's measured height.
        labelHeight = LayoutHelper.spToPixels(context, 10);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        initPaint();

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        locale = configuration.locale;
        is24Hour = DateFormat.is24HourFormat(context);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // AM/PM strings come from the locale by setting hours 0 and 12 on the scratch calendar.
        amLabel = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, locale);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        pmLabel = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, locale);
    }

    /**
     * 24-hour: hour unpadded, minute padded, e.g. (9, 5) gives 9:05. 12-hour: hour 0 shows as 12,
     * minutes are dropped on the hour and the AM/PM suffix follows, e.g. (13, 5) gives 1:05 plus
     * pmLabel and (0, 0) gives 12 plus amLabel.
     */
    private String formatTime(int hour, int minute) {
        if (is24Hour) {
            if (minute < 10) {
                return hour + ":0" + minute;
            } else {
                return hour + ":" + minute;
            }
        }
        int hour12 = (hour % 12);
        if (hour12 == 0) {
            hour12 = 12;
        }
        if (minute == 0) {
            return hour12 + (hour < 12 ? amLabel : pmLabel);
        } else if (minute < 10) {
            return hour12 + ":0" + minute + (hour < 12 ? amLabel : pmLabel);
        } else {
            return hour12 + ":" + minute + (hour < 12 ? amLabel : pmLabel);
        }
    }

    private void initPaint() {
        textPaint.setShadowLayer(textSize / 20f, textSize / 20f, textSize / 20f, shadowColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no range set the view draws nothing.
        if (dataSource == null) {
            return;
        }
        int viewWidth = getMeasuredWidth();
        textPaint.setColor(labelColor);
        textPaint.setTextSize(labelHeight);

        // We add margin to the drawn range such that partial labels are not
        // cut off as the drawn range changes.
        long range = dataSource.length();
        // Example: a 24 h range at zoom 4 shows 6 h; scroll 0.5 puts start 9 h after the range
        // start, since (24 - 6) * 0.5 = 9.
        long visibleRange = (long) (range / zoom);
        long start = dataSource.start + (long) (scrollPosition * (range - visibleRange));
        long startWithMargin = start - visibleRange / 4;

        // Rounds down to a multiple of 3600000 ms, one hour, then moves back to hour 0 of that
        // day, so label positions stay on a grid anchored at a day's start and do not shift as the
        // view scrolls.
        long startHour = startWithMargin - (startWithMargin % 3600000L);
        calendar.setTimeInMillis(startHour);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        long majorHour = calendar.getTimeInMillis();
        long endWithMargin = start + visibleRange + visibleRange / 4;
        // For the 6 h example, 21600000 ms falls in the 36000000 band of getMinorInterval, giving
        // labels every 7200000 ms (2 h); the margins add a quarter of the visible span at each
        // end, here 1.5 h.
        long interval = TimeIntervals.getMinorInterval(visibleRange);
        // Step through label positions from the start of the day.
        while (majorHour < endWithMargin) {
            // Computed in long before the cast; labels before start get negative x and are drawn
            // fully transparent.
            int x = (int) ((majorHour - start) * viewWidth / visibleRange);
            float alpha = 1;
            // Alpha ramps linearly from 0 at an edge to 1 at one tenth of the width in, e.g. 30 px
            // into a 600 px view gives 0.5.
            int fadeWidth = viewWidth / 10;
            if (x < fadeWidth) {
                alpha = Math.max(0, (float) x / (float) fadeWidth);
            } else if (x > viewWidth - fadeWidth) {
                alpha = Math.max(0, (float) (viewWidth - x) / (float) fadeWidth);
            }
            textPaint.setAlpha((int) (255 * alpha));
            calendar.setTimeInMillis(majorHour);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String labelText;
            // Whole-day spacing and midnight both show the short weekday name instead of a time.
            if (interval >= 86400000L || (hour == 0 && minute == 0)) {
                labelText = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
            } else {
                labelText = formatTime(hour, minute);
            }
            float textWidth = textPaint.measureText(labelText);
            // Centred on x, with the baseline at textSize from the top.
            canvas.drawText(labelText, x - (textWidth / 2), textSize, textPaint);
            majorHour += interval;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        // Width is the exact size, the smaller of the limit and 50 sp under AT_MOST, and 50 sp
        // otherwise; height is always labelHeight.
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                int minimumWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        50f, getContext().getResources().getDisplayMetrics());
                width = minimumWidth;
                break;
            case MeasureSpec.AT_MOST:
                int maximumWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        50f, getContext().getResources().getDisplayMetrics());
                width = Math.min(MeasureSpec.getSize(widthMeasureSpec), maximumWidth);
                break;
            default:
                int unknownWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        50f, getContext().getResources().getDisplayMetrics());
                width = unknownWidth;
                break;
        }

        setMeasuredDimension(width, labelHeight);
    }

    @Override
    public void setHorizontalScrollPosition(float scrollPosition) {
        this.scrollPosition = scrollPosition;
        invalidate();
    }

    @Override
    public void setHorizontalZoom(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    /**
     * A null range blanks the view on the next draw.
     */
    public void setRange(LongRange range) {
        this.dataSource = range;
        invalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setXAxis(PlotData xAxis) {
        // xAxis not applicable for this view.
    }
}
