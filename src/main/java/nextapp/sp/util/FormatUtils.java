/*
 * Turns numbers, durations, byte counts and timestamps into short display strings. Most methods
 * build text with a StringBuilder from integer division and remainder; formatDuration,
 * formatDurationCompact and formatTimeShort delegate to formatMinutesSeconds or formatClock, and
 * the size and temperature methods round through formatFloat or formatDecimalOne.
 */
package nextapp.sp.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import java.text.NumberFormat;
import java.util.Date;

import nextapp.sp.R;

public final class FormatUtils {
    public static CharSequence formatFloat(float f) {
        // Math.round on a float rounds halves upward to an int, so 2.5 gives "3" and -2.5 gives
        // "-2".
        long l = Math.round(f);
        return Long.toString(l);
    }

    public static CharSequence formatTemperature(float f, boolean fahrenheit) {
        if (fahrenheit) {
            // 25°C becomes 25 * 9 / 5 + 32 = 77, printed as "77.0°F".
            f = (f * 9f) / 5f;
            f += 32f;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(formatDecimalOne(f));
        sb.append(fahrenheit ? "\u00B0F" : "\u00B0C");
        return sb.toString();
    }

    /**
     * Produce a duration string in "1h 2m 3s" form.
     *
     * If duration is &lt; 10 minutes, seconds are included.  Otherwise, the value is cropped to whole minutes.
     */
    public static CharSequence formatDuration(int seconds) {
        if (seconds <= 0) {
            return "0s";
        }
        if (seconds < (60 * 10)) {
            return formatMinutesSeconds(seconds, true);
        } else {
            // At 600 seconds and above the leftover seconds are dropped: 754 becomes 720, so only
            // hours and minutes are printed.
            int cropped = seconds - (seconds % 60);
            return formatMinutesSeconds(cropped, true);
        }
    }

    public static CharSequence formatDurationLong(int seconds, boolean includeZeroSeconds) {
        // Zero yields "0s" only when asked; otherwise no branch below appends anything and an
        // empty string is returned.
        if ((seconds == 0) && includeZeroSeconds) {
            return "0s";
        }

        StringBuilder s = new StringBuilder();
        // Units are chosen by magnitude: days from one day on, hours below a week, minutes below a
        // day and seconds below three hours. So 3725 gives "1h 2m 5s" and 93784 gives "1d 2h".
        if (seconds >= 60) {
            if (seconds >= (60 * 60)) {
                if (seconds >= (60 * 60 * 24)) {
                    s.append(seconds / (60 * 60 * 24));
                    s.append('d');
                }
                if (seconds < (60 * 60 * 24 * 7)) {
                    if (s.length() != 0) {
                        s.append(' ');
                    }
                    s.append(((seconds % (60 * 60 * 24)) / (60 * 60)) % 60);
                    s.append('h');
                }
            }
            if (seconds < (60 * 60 * 24)) {
                if (s.length() != 0) {
                    s.append(' ');
                }
                s.append((seconds / 60) % 60);
                s.append('m');
            }
        }
        if (seconds < (60 * 60 * 3)) {
            int remaining = seconds % 60;
            if (remaining > 0) {
                if (s.length() != 0) {
                    s.append(' ');
                }
                s.append(remaining);
                s.append('s');
            }
        }
        return s.toString();
    }

    public static CharSequence formatSize(long bytes) {
        CharSequence result;
        // Thresholds are compared on the raw value: 150000 / 1024 = 146.48 prints as "146M", 2048
        // prints as "2.0M", and below 1000 the value itself prints with a K suffix, such as
        // "512.0K".
        if (bytes >= 100000) {
            result = formatFloat(bytes / 1024f).toString() + "M";
        } else if (bytes >= 1000) {
            result = formatDecimalOne(bytes / 1024f).toString() + "M";
        } else {
            result = formatDecimalOne(bytes).toString() + "K";
        }
        return result;
    }


    /**
     * @param shortForm If true, the short form of the units will be displayed.
     */
    public static CharSequence formatSizeUnits(long bytes, boolean shortForm) {
        CharSequence result;
        // Steps are powers of 1024, and the long form joins number and unit with a non-breaking
        // space; 1536 gives "1.5K" or "1.5 KiB", and under 1024 the byte count is shown whole.
        if (bytes >= 1024 * 1024 * 1024) {
            result = formatDecimalOne(bytes / 1024f / 1024f / 1024f) + (shortForm ? "G" : "\u00A0GiB");
        } else if (bytes >= 1024 * 1024) {
            result = formatDecimalOne(bytes / 1024f / 1024f) + (shortForm ? "M" : "\u00A0MiB");
        } else if (bytes >= 1024) {
            result = formatDecimalOne(bytes / 1024f) + (shortForm ? "K" : "\u00A0KiB");
        } else {
            result = formatFloat(bytes) + (shortForm ? "B" : "\u00A0Bytes");
        }
        return result;
    }
    
    public static CharSequence formatDateTime(Context context, long time) {
    	// Long.MIN_VALUE marks an unknown time and prints as "--".
    	if (time == Long.MIN_VALUE) {
    		return "--";
    	}
    	Date date = new Date(time);
    	String dateString = DateFormat.getMediumDateFormat(context).format(date);
    	String timeString = DateFormat.getTimeFormat(context).format(date);
    	// Non-breaking spaces inside each part keep the date and the time from wrapping
    	// internally; only the space between them can break.
    	return dateString.replace(' ', '\u00A0') + " " + timeString.replace(' ', '\u00A0');
    }

    public static CharSequence formatRelativeTime(Context context, long time, boolean useNewlineFormatter) {
    	long now = System.currentTimeMillis();
    	if (time == Long.MIN_VALUE) {
    		return "--";
    	}
    	Date date = new Date(time);
    	String dateString = DateFormat.getMediumDateFormat(context).format(date);
    	String timeString = DateFormat.getTimeFormat(context).format(date);
    	String absolutePart = dateString + " " + timeString;
    	// A future time gets "???"; a past one gets the elapsed whole seconds, so 90 seconds ago
    	// reads "1m 30s".
    	String relativePart = time > now ? "???" : formatDurationLong((int) ((now - time) / 1000), true).toString();
    	
        return context.getString(useNewlineFormatter
        		? R.string.format_time_relative_and_absolute_newline
        		: R.string.format_time_relative_and_absolute, 
        		absolutePart, relativePart);
    }

    public static CharSequence formatSizeWithBytes(Resources r, long bytes, boolean inline) {
        StringBuilder result = new StringBuilder();
        result.append(formatSizeUnits(bytes, false));

        // Below 1024 bytes formatSizeUnits already shows the exact count, so the parenthetical
        // byte total is added only from 1 KiB on.
        if (bytes >= 1024) {
            String formattedBytes = NumberFormat.getNumberInstance().format(bytes);
            result.append(inline ? ' ' : '\n');
            result.append(r.getString(R.string.generic_parenthetical_bytes, formattedBytes));
        }

        return result;
    }

    /**
     * Return a formatted clock string (including seconds), based on the passed in duration
     *
     * @param duration Complete time of the duration
     * @return Formatted string
     */
    public static CharSequence formatTimeShort(int duration) {
        return formatClock(duration, true);
    }

    /**
     * Create a duration string in "1d 2h 3m 4s" form based on the passed in value.
     */
    public static CharSequence formatDurationCompact(int duration, boolean includeSeconds) {
        if ((duration == 0) && includeSeconds) {
            return "0s";
        }
        if (duration >= 60 * 60 * 24) {
            // Days are split off first and the remainder goes to formatMinutesSeconds, so 90061
            // gives "1d 1h 1m 1s"; includeSeconds only affects the zero case.
            return (duration / (60 * 60 * 24)) + "d " + formatMinutesSeconds((duration % (60 * 60 * 24)), false);
        }
        return formatMinutesSeconds(duration, false);
    }

    /**
     * Converts a byte array to a lowercase hex string.
     *
     * @param delimiter The character to place between format bytes.  Passing a null value results in no delimiter.
     * @return Hex string of bytes
     */
    public static String bytesToHex(byte[] b, Character delimiter) {
        if (b == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if ((delimiter != null) && (i > 0)) {
                result.append(delimiter);
            }

            // Masking with 0xFF maps the signed byte to 0..255, and a leading zero pads single
            // digits so each byte is exactly two characters.
            String ts = Integer.toHexString(b[i] & 0xFF);
            if (ts.length() == 1) {
                result.append('0');
            }
            result.append(ts);
        }
        return result.toString();
    }

    /**
     * Format a float as a decimal number with one decimal place, rounded to the decimal place.
     */
    public static CharSequence formatDecimalOne(float val) {
        // Rounds to a whole number of tenths, then splits it with / 10 and % 10 while the sign
        // comes from val, so -1.26 becomes 13 and prints "-1.3".
        long lval = Math.abs(Math.round(10.0f * val));

        StringBuilder sb = new StringBuilder();
        sb.append(val < 0.0f ? "-" : "");
        sb.append(lval / 10);
        sb.append(".");
        sb.append(Math.abs(lval % 10));
        return sb.toString();
    }

    /**
     * Format a float as a decimal number with two decimal places, rounded to the decimal place.
     */
    public static CharSequence formatDecimalTwo(float val) {
        // Works like formatDecimalOne in hundredths; a remainder under 10 is zero-padded, so 1.07
        // prints "1.07" rather than "1.7".
        long lval = Math.abs(Math.round(100.0f * val));
        long remainder = lval % 100;

        StringBuilder sb = new StringBuilder();
        sb.append(val < 0.0f ? "-" : "");
        sb.append(lval / 100);
        sb.append(".");
        sb.append(remainder < 10 ? "0" + remainder : remainder);
        return sb.toString();
    }

    public static CharSequence formatMinutesSeconds(int val, boolean includeZeroSeconds) {
        if ((val == 0) && includeZeroSeconds) {
            return "0s";
        }

        StringBuilder s = new StringBuilder();

        // Hours are not wrapped into days, and seconds are appended only when non-zero, so 3725
        // gives "1h 2m 5s".
        if (val >= 60) {

            if (val >= 3600) {
                s.append(val / 3600);
                s.append("h ");
            }
            s.append((val / 60) % 60);
            s.append("m ");
        }

        int remaining = val % 60;
        if (remaining > 0) {
            s.append(remaining);
            s.append('s');
        }

        return s.toString();
    }

    /**
     * Return a formatted time string, based on the passed in duration
     *
     * @param duration Complete time of the duration
     * @return Formatted string
     */
    public static CharSequence formatClock(int duration, boolean includeSeconds) {
        // Minutes and seconds are zero-padded only when a higher unit precedes them: 3725 gives
        // "1:02:05", 65 gives "1:05", and 3725 without seconds gives "1:02".
        int hours = duration / 3600;
        int minutes = (duration / 60) % 60;
        int seconds = duration % 60;

        StringBuilder timeText = new StringBuilder();
        if (hours > 0) {
            timeText.append(hours);
            timeText.append(":");
            if (minutes < 10) {
                timeText.append('0');
            }
        }
        timeText.append(minutes);

        if (includeSeconds) {
            timeText.append(":");
            if (seconds < 10) {
                timeText.append('0');
            }
            timeText.append(seconds);
        }

        return timeText.toString();
    }

}
