/*
 * Formats a duration in seconds as a short spannable label such as "2hr 15min", rounding the
 * leftover minutes to quarter hours and shrinking each unit suffix to 60% size.
 */
package nextapp.sp.ui.actions;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

public final class DurationFormatter {
    public static CharSequence formatDuration(int durationSeconds) {
        int wholeHours = (durationSeconds / 3600);
        // Remaining minutes, rounded to the nearest quarter hour.
        int remainderMinutes = Math.round((durationSeconds % 3600) / 900f) * 15;

        // At ten hours or more the minutes are dropped, so 37800 seconds shows as "10hr" and not
        // "10hr 30min".
        if (wholeHours >= 10) {
            remainderMinutes = 0;
        }

        // Rounding can reach a full hour: 3540 s gives 0 hours and round(3.93) = 4 quarters = 60,
        // which carries over to show "1hr".
        if (remainderMinutes == 60) {
            wholeHours++;
            remainderMinutes = 0;
        }

        // Below 450 seconds both parts round to zero; only the "min" after "<15" is shrunk.
        if (wholeHours == 0 && remainderMinutes == 0) {
            SpannableStringBuilder b = new SpannableStringBuilder();
            b.append("<15min");
            b.setSpan(new RelativeSizeSpan(0.6f), 3, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return b;
        } else {
            SpannableStringBuilder b = new SpannableStringBuilder();
            if (wholeHours > 0) {
                b.append(Integer.toString(wholeHours));
                int p = b.length();
                b.append("hr");
                b.setSpan(new RelativeSizeSpan(0.6f), p, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (remainderMinutes > 0) {
                if (b.length() > 0) {
                    b.append(" ");
                }
                b.append(Integer.toString(remainderMinutes));
                int p = b.length();
                b.append("min");
                b.setSpan(new RelativeSizeSpan(0.6f), p, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return b;
        }
    }
}
