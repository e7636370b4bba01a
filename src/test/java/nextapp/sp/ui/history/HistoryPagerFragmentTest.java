/*
 * Checks the history pager's tabs against stored rows. Before each test, storeHistory writes an
 * hour of monitor, power and process rows through HistoryStore. open then builds a main activity
 * and switches to the history entry, and page selects a tab by its title and waits on the matching
 * child fragment until its list has loaded. The set of tabs depends on whether the DUMP permission
 * has been granted, so tests that need the power or wake lock tabs grant it before open.
 */
package nextapp.sp.ui.history;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.history.HistoryEntry;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.history.PowerEntry;
import nextapp.sp.history.ProcessSample;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.view.plot.ColumnData;
import nextapp.sp.ui.view.plot.ColumnPlot;

import static nextapp.sp.ui.device.Views.find;
import static nextapp.sp.ui.device.Views.tapRow;
import static nextapp.sp.ui.device.Views.texts;
import static nextapp.sp.ui.device.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class HistoryPagerFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each call to open; tests read started activities from it.
     */
    private MainActivity activity;

    /** An hour of monitor rows (battery 90% falling by 2% each 10 minutes, 30% processor, display on), power and process rows. */
    @Before
    public void storeHistory() throws Exception {
        HistoryStore store = new HistoryStore(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            // Six back-to-back ten-minute windows: i = 0 covers one hour ago to 50 minutes ago,
            // and i = 5 covers the last ten minutes.
            HistoryEntry entry = new HistoryEntry(now - 3600000L + i * 600000L, now - 3000000L + i * 600000L);
            // Stored levels run 900, 880, 860, 840, 820, 800, so the hour ends 100 below where it
            // began.
            entry.batteryLevel = 900 - i * 20;
            entry.cpu = 300;
            entry.screen = 1000;
            store.saveMasterEntry(entry);
        }
        Map<String, PowerEntry> power = new HashMap<>();
        // Each row is name, flags, power use and wake count: the mail app, the "scrn" row tapped
        // later through the display label, and "1000" with flags 2 | 8 = 10.
        for (Object[] row : new Object[][] {{"com.example.mail", 2, 4000, 3}, {"scrn", 0, 2000, 0}, {"1000", 2 | 8, 500, 7}}) {
            PowerEntry entry = new PowerEntry(now - 3600000L, now - 60000L);
            entry.name = (String) row[0];
            entry.flags = (Integer) row[1];
            entry.powerUse = (Integer) row[2];
            entry.wakeCount = (Integer) row[3];
            // One second per wake, so 3 and 7 wakes give 3000 and 7000 ms, which the wake lock tab
            // shows as 3s and 7s.
            entry.wakeTime = entry.wakeCount * 1000;
            power.put(entry.name, entry);
        }
        store.savePowerEntries(power);
        ProcessSample sample = new ProcessSample();
        sample.startTime = now - 3600000L;
        sample.endTime = now - 60000L;
        sample.name = "com.example.mail";
        sample.pid = 4321;
        sample.cpuTime = 50000;
        Map samples = new HashMap();
        samples.put(null, sample);
        store.saveProcessEntries(samples);
    }

    private HistoryPagerFragment open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        // Runs the queued fragment transaction so that findFragmentById returns the history pager.
        shadowOf(activity.getMainLooper()).idle();
        return (HistoryPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static List<String> tabs(HistoryPagerFragment pager) {
        PagerAdapter adapter = pager.getViewPager().getAdapter();
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter rather than from the tab views, so tabs left out are simply
        // absent from the list.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getPageTitle(i).toString());
        return titles;
    }

    /** Opens the tab, waits for its list to show the text, and returns the page's view. */
    private View page(HistoryPagerFragment pager, Class<? extends Fragment> type, String text) throws Exception {
        // Maps the fragment class to its tab title; any other class falls through to Wake locks,
        // which is how ProcessHistoryFragment is reached.
        pager.getViewPager().setCurrentItem(tabs(pager).indexOf(type == ActivityHistoryFragment.class ? "Activity"
                : type == PowerHistoryFragment.class ? "Power" : type == ProcessHistoryList.class ? "Processor" : "Wake locks"));
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // The page is ready once a RecyclerView exists and, when text is null, a
                // ColumnPlot has been added, or otherwise once the text appears.
                waitFor(() -> !find(f.getView(), RecyclerView.class).isEmpty() && (text == null ? !find(f.getView(), ColumnPlot.class).isEmpty() : texts(f.getView()).contains(text)));
                return f.getView();
            }
        }
        // No child fragment of the requested class means that tab was never created.
        throw new AssertionError(type.getName());
    }

    private static float max(ColumnData data) {
        float max = 0;
        // Only series 0 is read, and the maximum starts at 0, so all-negative data gives 0.
        for (int i = 0; i < data.getColumnCount(); i++) max = Math.max(max, data.getValue(i, 0));
        return max;
    }

    @Test
    public void tabsFollowTheFeatureLevel() {
        List<String> tabs = tabs(open());
        assertEquals("Activity", tabs.get(0));
        // Without DUMP, both the power tab and the wake lock tab are left out.
        assertTrue(!tabs.contains("Power") && !tabs.contains("Wake locks"));
        // The processor tab appears exactly when ProcessHistoryList reports process data as
        // enabled, so this holds for either result.
        assertEquals(ProcessHistoryList.isProcessDataEnabled(context), tabs.contains("Processor"));
        shadowOf(context).grantPermissions("android.permission.DUMP");
        // A second open after the grant rebuilds the pager, which must now include both tabs.
        tabs = tabs(open());
        assertTrue(tabs.contains("Power") && tabs.contains("Wake locks"));
    }

    @Test
    public void activityTabChartsStoredBatteryProcessorAndDisplay() throws Exception {
        View page = page(open(), ActivityHistoryFragment.class, null);
        Map<String, Float> charts = new HashMap<>();
        // Keys each chart by its data source's class name, with the largest value of its first
        // series.
        for (ColumnPlot plot : find(page, ColumnPlot.class)) charts.put(plot.getData().getClass().getSimpleName(), max(plot.getData()));
        // The highest stored level, 900, charts as 90, while processor and display keep their
        // stored 300 and 1000.
        assertEquals(90f, charts.get("BatteryChargePlotSource"), 1f);
        assertEquals(300f, charts.get("PercentDataSource"), 1f);
        assertEquals(1000f, charts.get("DataUsagePlotSource"), 1f);
    }

    @Test
    public void powerTabListsConsumersAndOpensDetails() throws Exception {
        shadowOf(context).grantPermissions("android.permission.DUMP");
        View page = page(open(), PowerHistoryFragment.class, "com.example.mail");
        // Mail's 4000 shows as 4.0mAh, and 4000 of 4000 + 2000 + 500 = 6500 is 61.5%; the fall
        // from 900 to 800 over the hour matches -10%/hr and 10% in 1h 0m.
        assertTrue(texts(page).containsAll(Arrays.asList("4.0mAh", "61.5%", "-10%/hr", "10% in 1h 0m ")));
        // The display row opens a dialog whose message is the display description instead of
        // starting an activity.
        tapRow(page, context.getString(R.string.powerconsumption_label_display));
        assertEquals(context.getString(R.string.powerconsumption_desc_display),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        tapRow(page, "com.example.mail");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The tapped package name travels to the started screen as an intent extra.
        assertEquals("com.example.mail", started.getStringExtra(AppConstants.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void processorTabListsProcessesAndOpensTheirChart() throws Exception {
        View page = page(open(), ProcessHistoryList.class, "com.example.mail");
        tapRow(page, "com.example.mail");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", started.getStringExtra(AppConstants.EXTRA_PACKAGE_NAME));
        // The event type extra marks the started screen as opened from history.
        assertEquals(AppConstants.EventType.HISTORY.id, started.getStringExtra(AppConstants.EXTRA_EVENT_TYPE));
    }

    @Test
    public void wakeLockTabListsWakeLocksAndOpensTheirDialog() throws Exception {
        shadowOf(context).grantPermissions("android.permission.DUMP");
        View page = page(open(), ProcessHistoryFragment.class, "com.example.mail");
        // Wake counts 7 and 3, with 7000 and 3000 ms, give the two wake lock lines.
        assertTrue(texts(page).containsAll(Arrays.asList("Android System", "7 wake locks; 7s", "3 wake locks; 3s")));
        tapRow(page, "Android System");
        // Tapping a wake lock row opens a HistoryDetailDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HistoryDetailDialog);
    }
}
