/*
 * A clickable text bar that shows the loaded history time range and offers a popup menu of range
 * lengths. Clicking opens the menu, and a chosen item is turned into a number of hours and passed
 * to the registered RangeSelectionListener. setRange formats the text: weekday names and the end
 * time are included or left out depending on how start, end and the current time relate, and a
 * rounded hour count is added at the end.
 */
package nextapp.sp.ui.chart;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.util.LongRange;

public class TimeRangeView extends AppCompatTextView {

    public interface RangeSelectionListener {
        public void onRangeSelected(int hours);
    }

    private RangeSelectionListener listener;

    /**
     * Resources are read once when the field is initialized and reused for colors, drawables and
     * strings.
     */
    private final Resources resources = getResources();

    public TimeRangeView(Context context) {
        this(context, null);
    }

    public TimeRangeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The same 8dp value, converted to pixels, is used as padding on all four sides.
        int p = LayoutHelper.dpToPixels(context, 8);

        setBackgroundColor(resources.getColor(R.color.subActionBar));
        setTextColor(resources.getColor(R.color.subActionBarText));
        setPadding(p, p, p, p);
        setTypeface(TextSpans.sansSerifLightTypeface);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setCompoundDrawablesWithIntrinsicBounds(null, null,
                resources.getDrawable(R.drawable.ic_range_bar_drop_down), null);
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRangeMenu();
            }
        });
    }

    private void showRangeMenu() {

        PopupMenu popupMenu =
                new PopupMenu(getContext(), this, Gravity.END, 0, R.style.DropdownPopupMenu);

        popupMenu.inflate(R.menu.menu_rangebar);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each menu id maps to hours: 2, 8, 24, 72 or 168. Unknown ids return false, so
                // the click is reported as not handled.
                int hours = 0;
                switch (item.getItemId()) {
                    case R.id.action_2h:
                        hours = 2;
                        break;

                    case R.id.action_8h:
                        hours = 8;
                        break;

                    case R.id.action_1d:
                        hours = 24;
                        break;

                    case R.id.action_3d:
                        hours = 24 * 3;
                        break;

                    case R.id.action_1w:
                        hours = 24 * 7;
                        break;

                    default:
                        return false;
                }
                selectRange(hours);
                return true;
            }
        });

        popupMenu.show();
    }

    private void selectRange(int hours) {
        // Selections made before a listener is set are dropped.
        if (listener != null) {
            listener.onRangeSelected(hours);
        }
    }

    public void setRange(LongRange range, boolean loadedToPresent) {
        if (range == null) {
            setText("");
            return;
        }

        Locale locale = Locale.getDefault();
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(range.start);
        Calendar end = new GregorianCalendar();
        end.setTimeInMillis(range.end);
        Calendar now = new GregorianCalendar();

        // A range whose end is now or later is also treated as running to the present, even if the
        // caller passed false.
        loadedToPresent =
                loadedToPresent | (end.getTimeInMillis() >= now.getTimeInMillis());
        boolean sameWeekdayStartEnd = (start.get(Calendar.DAY_OF_WEEK) == end.get(Calendar.DAY_OF_WEEK));
        boolean sameWeekdayStartNow = (start.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK));
        boolean sameDayStartEnd = (start.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH));
        // "Same day" here means the same weekday and less than 24 hours long, so a 23-hour range
        // that crosses midnight is not a same-day range.
        boolean sameDayRange = sameWeekdayStartEnd && (range.length() < 24L * 60L * 60L * 1000L);

        StringBuilder stringBuilder = new StringBuilder();
        // The start weekday is left out only for a same-day range that runs to the present. In
        // every other case the weekday comes before the start time.
        if (!sameDayRange || !loadedToPresent) {
            String startDayOfWeek = start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);

            // If loading from a day of last week
            if (sameWeekdayStartNow && !sameDayStartEnd) {
                startDayOfWeek =
                        resources.getString(R.string.history_range_format_day_of_last_week,
                                startDayOfWeek);
            }

            stringBuilder.append(startDayOfWeek).append(' ');
        }

        stringBuilder.append(timeFormat.format(new Date(range.start)));

        stringBuilder.append(" - ");

        String endText;
        // A range that runs to the present ends with the present-time string instead of an end
        // time. Otherwise the end weekday is added only when the range spans different days.
        if (loadedToPresent) {
            endText = getResources().getString(R.string.history_range_to_present);
        } else {
            if (!sameDayRange) {
                stringBuilder.append(end.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale))
                        .append(' ');
            }
            endText = timeFormat.format(new Date(range.end));
        }
        stringBuilder.append(endText);

        float hours = range.length() / 60.0f / 60.0f / 1000.0f;

        String hoursSuffix;
        // Spans under 0.75 hours get the half-sign escape as their suffix. Longer spans are
        // rounded, so 1.4 hours shows 1 and 7.6 hours shows 8.
        if (hours < 0.75f) {
            hoursSuffix = "\u00bd";
        } else {
            hoursSuffix = String.valueOf(Math.round(hours));
        }
        String hrString =
                resources.getString(R.string.rangebar_suffix_hr_span_format, hoursSuffix);
        stringBuilder.append(' ').append(hrString);

        setText(stringBuilder);
    }

    public void setOnRangeSelectionListener(RangeSelectionListener listener) {
        this.listener = listener;
    }
}
