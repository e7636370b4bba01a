/*
 * Builds styled text for display. Typefaces are chosen once, by SDK level, when the class loads.
 * The remaining methods format percentages, durations of text, dates, icon prefixes and small caps
 * as spannable strings, using RelativeSizeSpan to shrink the secondary parts such as units,
 * decimals and suffixes. Most public methods are overload chains that fill in a default prefix,
 * postfix or proportion and then delegate to the full form. Every method returns a new object
 * except appendSpan, which changes the builder it is given.
 */
package nextapp.sp.ui.actions;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import nextapp.sp.util.DeviceFeatures;

public final class TextSpans {
    public static boolean supportsCondensedFont;
    public static final Typeface condensedTypeface;

    public static boolean supportsSansSerifLight;
    public static final Typeface sansSerifLightTypeface;

    public static boolean supportsThinFont;
    public static final Typeface thinTypeface;
    static {
        // Each branch assigns the final typeface exactly once. On SDK 16 and above the light
        // family is requested by name; older devices get plain sans-serif, and the flag is false.
        if (DeviceFeatures.sdkVersion >= 16) {
            supportsSansSerifLight = true;
            sansSerifLightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        } else {
            supportsSansSerifLight = false;
            sansSerifLightTypeface = Typeface.SANS_SERIF;
        }
    }
    static {
        if (DeviceFeatures.sdkVersion >= 16) {
            supportsCondensedFont = true;
            condensedTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        } else {
            supportsCondensedFont = false;
            condensedTypeface = Typeface.SANS_SERIF;
        }
    }
    static {
      // The thin family needs SDK 17. On SDK 16 the light family is used in its place, but
      // supportsThinFont stays false, so the flag reports whether the thin face itself is in use.
      if (DeviceFeatures.sdkVersion >= 17) {
        supportsThinFont = true;
        thinTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
      } else if (DeviceFeatures.sdkVersion >= 16) {
        supportsThinFont = false;
        thinTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
      } else {
        supportsThinFont = false;
        thinTypeface = Typeface.SANS_SERIF;
      }
  }

    public static SpannableString formatPercent(float percent) {
        return formatPercent(percent, "");
    }

    public static SpannableString formatPercent(float percent, String postfix) {
        return formatPercent(percent, "", postfix);
    }

    /**
     * The float is truncated, not rounded, so 99.9 shows as "99". Only "%" and the postfix are
     * shrunk: prefix "CPU ", 42.7 and " used" give "CPU 42% used" with the span starting at index
     * 6.
     */
    public static SpannableString formatPercent(float percent, String prefix, String postfix) {
        int intPercent = (int) percent;
        String percentText = String.valueOf(intPercent);
        SpannableString s = new SpannableString(prefix + percentText + "%" + postfix);
        s.setSpan(new RelativeSizeSpan(0.6f), prefix.length() + percentText.length(), s.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static SpannableString toSmallCaps(CharSequence text) {
        return toSmallCaps(text, 0.85f);
    }

    /**
     * Upper-cases all characters, shrinking those that were not upper case to the given proportion.
     */
    public static SpannableString toSmallCaps(CharSequence text, float proportion) {
        if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return new SpannableString(text);
        }

        // Works on a copy of the characters. sstart and send hold the bounds of each run of
        // characters that are not upper case, and reg counts the closed runs. Sizing the arrays to
        // the text length is enough, because there cannot be more runs than characters.
        char[] textChars = String.valueOf(text).toCharArray();
        char[] chars = new char[textChars.length];

        int[] sstart = new int[textChars.length];
        int[] send = new int[textChars.length];
        System.arraycopy(textChars, 0, chars, 0, textChars.length);

        boolean lowerCaseFound = false;
        boolean lastIsLowerCase = false;
        int reg = 0;

        for (int i = 0; i < chars.length; i++) {
            // An upper-case character is kept as it is and closes any open run. The flag
            // lowerCaseFound is set here, by an upper-case character.
            if (Character.isUpperCase(chars[i])) {
                if (lastIsLowerCase) {
                    send[reg] = i;
                    reg++;
                    lastIsLowerCase = false;
                }
                lowerCaseFound = true;
                continue;
            }
            // Any other character, including digits, spaces and punctuation, is upper-cased and
            // opens a run if none is open.
            chars[i] = Character.toUpperCase(textChars[i]);
            if (!lastIsLowerCase) {
                sstart[reg] = i;
                lastIsLowerCase = true;
            }
        }

        // Closes a run that reaches the end of the text.
        if (lastIsLowerCase) {
            send[reg] = textChars.length;
        }

        SpannableString ss;

        // If no upper-case character was seen, a zero-width non-joiner is appended. It is
        // invisible and lies outside every span.
        if (lowerCaseFound) {
            ss = new SpannableString(String.valueOf(chars));
        } else {
            ss = new SpannableString(String.valueOf(chars) + "\u200C");
        }

        // The loop goes to reg inclusive, so an entry with send still 0 is the unused slot and is
        // skipped. For example, "Wi-Fi" becomes "WI-FI" with runs (1,3) "I-" and (4,5) "I" shrunk.
        for (int i = 0; i <= reg; i++) {
            if (send[i] != 0) {
                ss.setSpan(new RelativeSizeSpan(proportion), sstart[i], send[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return ss;
    }

    public static SpannableString appendSmallText(CharSequence text, CharSequence smallText) {
        return appendSmallText(text, smallText, 0.85f);
    }

    /**
     * The small part starts at text.length(), so "5" plus " items" shrinks indexes 1 to 7 and
     * leaves the "5" full size.
     */
    public static SpannableString appendSmallText(CharSequence text, CharSequence smallText, float proportion) {
        SpannableString ss = new SpannableString(new StringBuilder().append(text).append(smallText));
        ss.setSpan(new RelativeSizeSpan(proportion), text.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static CharSequence formatDateTime(long time, boolean showYear) {
        SpannableStringBuilder b = new SpannableStringBuilder();

        int zy;

        // This branch formats a 24-hour time with seconds and shrinks the last three characters,
        // ":ss".
        if (showYear) {
            b.append(DateFormat.format("EEE H:mm:ss", time));
            zy = b.length() - 3;
        } else {
            String f = String.valueOf(DateFormat.format("EEE h:mm:ssa", time));
            // The AM or PM marker is cut to one letter, e.g. "Mon 3:04:05PM" becomes "Mon
            // 3:04:05p", and the last four characters, ":05p", are shrunk.
            if (f.endsWith("AM")) {
                b.append(f.substring(0, f.length() - 2));
                b.append("a");
                zy = b.length() - 4;
            } else if (f.endsWith("PM")) {
                b.append(f.substring(0, f.length() - 2));
                b.append("p");
                zy = b.length() - 4;
            } else {
                // If the marker is not AM or PM, it is kept whole and the last five characters are
                // shrunk. That covers ":ss" plus a two-character marker.
                b.append(f);
                zy = b.length() - 5;
            }
        }

        b.setSpan(new RelativeSizeSpan(0.7f), zy, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Shrinks the first four characters, which are the abbreviated weekday and its space when
        // the abbreviation has three letters.
        b.setSpan(new RelativeSizeSpan(0.7f), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return b;
    }

    /**
     * Create an Icon-Prefix string. This is similar to a regular string prefix
     * but replaces the asterisk in the process with an icon specified by id.
     * 
     * @param context the context
     * @param iconId the resource id of the icon to show as a bullet
     * @param suffix the text to follow the bullet
     * @return a styled string with the icon substituted for the asterisk
     */
    public static CharSequence createIconPrefix(Context context, int iconId, CharSequence suffix) {

        Drawable iconDrawable = context.getResources().getDrawable(iconId);
        // ImageSpan draws the drawable within its bounds, and a new drawable's bounds are empty,
        // so they are set to its intrinsic size first.
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE);

        // The "*" is only a placeholder that the image covers. The suffix is appended after it, so
        // the exclusive span does not reach the suffix.
        SpannableStringBuilder builder = new SpannableStringBuilder("*");
        builder.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(suffix);

        return builder;
    }

    public static void appendSpan(SpannableStringBuilder builder, String text, Object span) {
        // The start is recorded before the append, so the span covers exactly the new text.
        // Because the span is EXCLUSIVE_EXCLUSIVE, later appends do not extend it.
        int s = builder.length();
        builder.append(text);
        builder.setSpan(span, s, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static SpannableString formatPercentOneDecimal(float percent) {
        return formatPercentOneDecimal(percent, "");
    }

    public static SpannableString formatPercentOneDecimal(float percent, String postfix) {
        return formatPercentOneDecimal(percent, "", postfix);
    }

    public static SpannableString formatPercentOneDecimal(float percent, String prefix, String postfix) {
        // Rounds to tenths: 12.345 gives 123, so the whole part is "12" and the fraction is ".3".
        // The fraction is drawn at 0.8 and "%" plus the postfix at 0.6. Math.abs keeps the
        // fraction digit from getting a minus sign.
        long truncRound = Math.round(percent * 10f);
        String intText = String.valueOf(truncRound / 10);
        String fracText = "." + String.valueOf(Math.abs(truncRound) % 10);
        SpannableString s = new SpannableString(prefix + intText + fracText + "%" + postfix);
        int intTextEnd = prefix.length() + intText.length();
        int fracTextEnd = intTextEnd + fracText.length();
        s.setSpan(new RelativeSizeSpan(0.8f), intTextEnd, fracTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.6f), fracTextEnd, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static SpannableString formatPercentOneDecimalSmall(float percent) {
        return formatPercentOneDecimalSmall(percent, "");
    }

    public static SpannableString formatPercentOneDecimalSmall(float percent, String postfix) {
        // Like formatPercentOneDecimal, but with no prefix, and both spans at 0.6. The first span
        // covers the fraction, since intTextEnd here ends after ".d".
        long truncRound = Math.round(percent * 10f);
        String intText = String.valueOf(truncRound / 10);
        String fracText = "." + String.valueOf(Math.abs(truncRound) % 10);
        SpannableString s = new SpannableString(intText + fracText + "%" + postfix);
        int intTextEnd = intText.length() + fracText.length();
        s.setSpan(new RelativeSizeSpan(0.6f), intText.length(), intTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.6f), intTextEnd, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static SpannableString formatPercentTwoDecimals(float percent) {
        return formatPercentTwoDecimals(percent, "");
    }

    public static SpannableString formatPercentTwoDecimals(float percent, String postfix) {
        // Rounds to hundredths and pads a one-digit remainder with a leading zero: 0.07 gives 7,
        // which shows as "0" plus ".07", and 7.5 gives 750, which shows as "7" plus ".50".
        long truncRound = Math.round(percent * 100f);
        String intText = String.valueOf(truncRound / 100L);
        int fracRemainder = (int) Math.abs(truncRound) % 100;
        String fracText = "." + (fracRemainder < 10 ? "0" : "") + String.valueOf(fracRemainder);
        SpannableString s = new SpannableString(intText + fracText + "%" + postfix);
        int intTextEnd = intText.length() + fracText.length();
        s.setSpan(new RelativeSizeSpan(0.8f), intText.length(), intTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.6f), intTextEnd, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
