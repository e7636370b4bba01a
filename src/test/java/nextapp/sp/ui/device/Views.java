/*
 * Searches a view tree depth-first for views of a type or with a given text, clicks them, and runs
 * queued main-looper work while waiting for loaded content; the other test classes import these
 * helpers statically.
 */
package nextapp.sp.ui.device;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Looks through a view tree and waits on the main looper for the app's background loaders. */
public final class Views {
    /**
     * Collects matches in pre-order with the root first, so get(0) in a caller means the first
     * match in layout order.
     */
    public static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // TextView subclasses such as Button are included, so button labels count as texts too.
        for (TextView tv : find(v, TextView.class)) out.add(tv.getText().toString());
        return out;
    }

    public static void click(View root, String text) {
        for (TextView tv : find(root, TextView.class)) {
            if (tv.getText().toString().equals(text)) {
                tv.performClick();
                return;
            }
        }
        // Fails with the missing text as the message when no TextView shows it.
        throw new AssertionError(text);
    }

    /** Taps the list row that shows the text. */
    public static void tapRow(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (!text.equals(view.getText().toString())) continue;
            // Climbs from the text to its nearest ancestor that has a click listener, which is the
            // row itself.
            ViewParent row = view.getParent();
            while (!((View) row).hasOnClickListeners()) row = row.getParent();
            ((View) row).performClick();
            return;
        }
        throw new AssertionError(text);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart (about ten seconds), idling the main looper first
        // so that results posted from background threads are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void settle(int millis) throws InterruptedException {
        // Runs millis / 50 rounds: 100 gives two rounds, and anything under 50 gives none.
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
