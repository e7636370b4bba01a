/*
 * Shows a formatted date and time on a rounded pill whose color follows the time of day, blended
 * between twelve color resources spaced two hours apart. setTime does both jobs: it works out the
 * fractional hour in the default time zone, picks the two neighbouring colors, blends them, and
 * sets the text using the 24-hour flag.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.util.ColorUtils;

public class TimeLabel extends AppCompatTextView {
    /**
     * Corner radius of 8 dp in pixels, also used as the horizontal padding for the text.
     */
    private final int cornerRadius = LayoutHelper.dpToPixels(getContext(), 8);
    private boolean use24Hour;

    public TimeLabel(Context context) {
        this(context, null);
    }

    public TimeLabel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Read only by setTime, so it must be set before the time for the format to apply.
     */
    public void set24Hour(boolean use24Hour) {
        this.use24Hour = use24Hour;
    }

    public void setBackground(int color) {
        // All eight radii, an x and y pair for each corner, are equal, which gives evenly rounded
        // corners with no inner cutout.
        RoundRectShape roundRectShape =
                new RoundRectShape(
                        new float[]{
                                this.cornerRadius,
                                this.cornerRadius,
                                this.cornerRadius,
                                this.cornerRadius,
                                this.cornerRadius,
                                this.cornerRadius,
                                this.cornerRadius,
                                this.cornerRadius},
                        null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        // Once the drawable becomes the background, its side padding keeps the text clear of the
        // rounded ends.
        shapeDrawable.setPadding(this.cornerRadius, 0, this.cornerRadius, 0);
        shapeDrawable.getPaint().setColor(color);
        setBackgroundDrawable(shapeDrawable);
    }

    public void setTime(long time) {
        Resources resources = getResources();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);

        // The hour is taken as a fraction, then halved to index the two-hour color stops. At 13:30
        // the index is 6.75, so the stops at 6 and 7 (meter_time_12 and meter_time_14) are blended
        // with a fraction of 0.75. After 22:00 the ceiling reaches 12, which the modulo wraps to
        // index 0, blending back toward the midnight color.
        float hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
                + (calendar.get(Calendar.MINUTE)       / 60f)
                + (calendar.get(Calendar.SECOND)       / 3600f);
        float colorIndex = hourOfDay / 2f;

        int color1Index = (int) Math.floor(colorIndex);
        int color2Index = (int) Math.ceil(colorIndex);
        int color1 = resources.getColor(meterColors[color1Index % meterColors.length]);
        int color2 = resources.getColor(meterColors[color2Index % meterColors.length]);

        float fraction = colorIndex - (int) colorIndex;

        setBackground(ColorUtils.blendColors(color1, color2, fraction, false));
        setText(TextSpans.formatDateTime(time, this.use24Hour));
    }

    private static final int[] meterColors = {
            R.color.meter_time_00,
            R.color.meter_time_02,
            R.color.meter_time_04,
            R.color.meter_time_06,
            R.color.meter_time_08,
            R.color.meter_time_10,
            R.color.meter_time_12,
            R.color.meter_time_14,
            R.color.meter_time_16,
            R.color.meter_time_18,
            R.color.meter_time_20,
            R.color.meter_time_22};
}
