/*
 * Builds labels that put a coloured enabled or disabled badge in front of the given text.
 */
package nextapp.sp.ui.app2;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import nextapp.sp.R;

public final class FlagLabels {

    /**
     * The badge is the flag string with a space on each side, and background and text colour spans
     * cover all of it. The separating space and the label are appended after the spans, so the
     * exclusive spans leave them uncoloured. Example: an 8-char flag gives a badge over indices 0
     * to 10, a plain space at 10 and the label from 11.
     */
    public static CharSequence disabledLabel(Context context, CharSequence label) {
        Resources res = context.getResources();

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(' ');
        builder.append(res.getString(R.string.app_flag_disabled));
        builder.append(' ');
        BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(res.getColor(R.color.flag_disabled_background));
        builder.setSpan(bgColorSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fgColorSpan = new ForegroundColorSpan(res.getColor(R.color.flag_disabled_foreground));
        builder.setSpan(fgColorSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(' ');
        builder.append(label);
        return builder;
    }

    /**
     * Same layout as disabledLabel, using the enabled flag string and colours.
     */
    public static CharSequence enabledLabel(Context context, CharSequence label) {
        Resources res = context.getResources();

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(' ');
        builder.append(res.getString(R.string.app_flag_enabled));
        builder.append(' ');
        BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(res.getColor(R.color.flag_enabled_background));
        builder.setSpan(bgColorSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fgColorSpan = new ForegroundColorSpan(res.getColor(R.color.flag_enabled_foreground));
        builder.setSpan(fgColorSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(' ');
        builder.append(label);
        return builder;
    }
}
