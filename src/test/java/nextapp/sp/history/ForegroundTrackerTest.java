/*
 * Drives the accessibility monitor with window-change events for two apps. It checks that
 * ForegroundTracker keeps them as records, newest first, and that PeriodSummary totals them once
 * the records are flushed to storage.
 */
package nextapp.sp.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

import nextapp.sp.monitor.AccessibilityMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTrackerTest {

    /**
     * Builds the window-state event sent when an app comes to the front. The accessibility service
     * test reuses it.
     */
    public static AccessibilityEvent windowEvent(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        return event;
    }

    @Test
    public void foregroundAppsAreRecordedAndTotalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each app is given the Main activity that its events name.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.a", "com.example.a.Main"));
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.b", "com.example.b.Main"));
        // A type 3 record is opened and flushed before the period's start time is taken.
        ForegroundTracker.startRecord(null, 3);
        ForegroundTracker.flushRecords(context);
        long start = System.currentTimeMillis();

        AccessibilityMonitorService service = Robolectric.setupService(AccessibilityMonitorService.class);
        service.onAccessibilityEvent(windowEvent("com.example.a"));
        // Each app stays in front for over a second of currentTimeMillis, the same clock the
        // period bounds use.
        Thread.sleep(1100);
        service.onAccessibilityEvent(windowEvent("com.example.b"));
        Thread.sleep(1100);
        ForegroundTracker.startRecord(null, 3); // screen off, as MonitorService reports it

        List<ForegroundRecord> records = ForegroundTracker.getForegroundRecords(context);
        // Index 0 holds the screen-off record, so b, the later app, is at 1 and a at 2.
        assertEquals("com.example.b", records.get(1).processName);
        assertEquals("com.example.a", records.get(2).processName);
        assertEquals(1, records.get(2).type);

        ForegroundTracker.flushRecords(context);
        PeriodSummary period = new PeriodSummary(context, start, System.currentTimeMillis());
        assertEquals(2, period.entries.size());
        // The first entry's uid must be at least 1000, and the two uid values must add up to the
        // period's activeTime.
        assertTrue(period.entries.get(0).uid >= 1000L);
        assertEquals(period.entries.get(0).uid + period.entries.get(1).uid, period.activeTime);
    }
}
