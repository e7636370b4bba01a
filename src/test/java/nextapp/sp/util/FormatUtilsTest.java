/*
 * Checks FormatUtils' size, duration and relative-time strings, with Robolectric providing the
 * context and resources.
 */
package nextapp.sp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void sizesAndTimes() {
        Context context = RuntimeEnvironment.getApplication();
        // 1536 bytes is 1.5 × 1024, shown in binary units with a no-break space and followed by
        // the exact byte count with grouping.
        assertEquals("1.5\u00A0KiB (1,536 bytes)",
                FormatUtils.formatSizeWithBytes(context.getResources(), 1536, true).toString());
        assertEquals("2.0\u00A0GiB", FormatUtils.formatSizeUnits(2L * 1024 * 1024 * 1024, false));
        // 3725 seconds is 3600 + 120 + 5, which gives 1h 2m 5s.
        assertEquals("1h 2m 5s", FormatUtils.formatDurationLong(3725, false));
        long time = System.currentTimeMillis() - 3725000L;
        CharSequence text = FormatUtils.formatRelativeTime(context, time, false);
        assertTrue(text.toString(), text.toString().endsWith(" (1h 2m 5s ago)"));
        // No-break spaces are turned into plain spaces on both sides, so the date part compares
        // the same whichever space the format uses.
        assertEquals(FormatUtils.formatDateTime(context, time).toString().replace('\u00A0', ' '),
                text.toString().replace(" (1h 2m 5s ago)", ""));
    }
}
