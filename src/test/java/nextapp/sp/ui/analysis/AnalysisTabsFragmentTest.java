/*
 * Robolectric tests of the analysis screen's charge and alerts tabs, run against battery, power
 * and processor history written into HistoryStore before each test. Each test gets its page from
 * page(), which builds MainActivity, picks the analysis drawer item, moves the pager to the wanted
 * tab and returns that child fragment's view. The tests then read the page with Views.find, texts
 * and waitFor. The alerts test also drives an alert's overflow popup through choose(), which
 * clicks a menu row and returns the activity that row started. BatteryStatus fields are static, so
 * the setup writes them before each test and the teardown clears the level afterwards.
 */
package nextapp.sp.ui.analysis;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.history.HistoryEntry;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.history.PowerEntry;
import nextapp.sp.history.ProcessSample;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.app.AppActivity;
import nextapp.sp.ui.view.plot.ColumnPlot;

import static nextapp.sp.ui.device.Views.find;
import static nextapp.sp.ui.device.Views.texts;
import static nextapp.sp.ui.device.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class AnalysisTabsFragmentTest {
    /**
     * Test data and the page under test share this application context, so the HistoryStore opened
     * in setup is the one MainActivity reads.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by page() and read by choose(), so choose() only works after page() has run in the same
     * test.
     */
    private MainActivity activity;

    /** Two hours on battery at 78%, falling 2% each 10 minutes, with this app's own power, wake lock and processor rows. */
    @Before
    public void storeHistory() throws Exception {
        // The stored levels count in tenths of a percent: 1000 - i * 20 runs 1000, 980, … 780, so
        // the twelfth entry ends at 78%, the same as this live level.
        BatteryStatus.batteryLevel = 78;
        BatteryStatus.plugged = false; // static: an earlier test's charger broadcast may have left it set
        HistoryStore store = new HistoryStore(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 12; i++) {
            // Entry i covers [now - 2 h + i × 10 min, now - 1 h 50 min + i × 10 min]. Entry 0
            // starts two hours ago and entry 11 ends at now, so the twelve windows meet end to end
            // with no gaps.
            HistoryEntry entry = new HistoryEntry(now - 7200000L + i * 600000L, now - 6600000L + i * 600000L);
            entry.batteryLevel = 1000 - i * 20;
            entry.screen = 500;
            entry.cpu = 200;
            store.saveMasterEntry(entry);
        }
        // The power row runs from two hours ago to one minute ago under this app's own package
        // name, so the alert it raises names this app.
        PowerEntry power = new PowerEntry(now - 7200000L, now - 60000L);
        power.name = "nextapp.sp";
        power.flags = 2;
        power.powerUse = 720000;
        power.wakeCount = 10;
        store.savePowerEntries(Collections.singletonMap(power.name, power));
        ProcessSample sample = new ProcessSample();
        sample.startTime = now - 7200000L;
        sample.endTime = now - 60000L;
        sample.name = "nextapp.sp";
        sample.cpuTime = 100000;
        // The raw map lets a null key be passed to saveProcessEntries without naming its key type;
        // the sample itself carries the package name.
        Map samples = new HashMap();
        samples.put(null, sample);
        store.saveProcessEntries(samples);
    }

    @After
    public void resetBattery() {
        // The static level outlives the test instance, so it is cleared here; plugged is not
        // cleared because setup writes it first in every test.
        BatteryStatus.batteryLevel = 0;
    }

    /**
     * Each call builds a fresh MainActivity and stores it in the activity field. Tab 0 is used for
     * ChargePage and tab 1 for any other type. Each idle() runs the queued fragment work, first
     * for the drawer change and then for the pager change. A missing fragment fails the test with
     * the class name.
     */
    private View page(Class<? extends Fragment> type) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_analysis));
        shadowOf(activity.getMainLooper()).idle();
        AnalysisTabsFragment tabs = (AnalysisTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        tabs.getViewPager().setCurrentItem(type == AnalysisTabsFragment.ChargePage.class ? 0 : 1);
        shadowOf(activity.getMainLooper()).idle();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getName());
    }

    /** Opens the alert's overflow menu and chooses the item, then returns the screen it started. */
    private Intent choose(ProcessAlertView alert, String title) {
        // The alert has two image buttons: index 1 opens this overflow menu, and index 0 is
        // long-pressed in the alerts test.
        find(alert, ImageButton.class).get(1).performClick();
        // The popup is added as its own window, so the newest view the window manager holds is the
        // open menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class).get(0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Every row whose title matches is clicked. If none matches, nothing starts and the
            // caller gets null back.
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) menu.performItemClick(null, i, i);
        }
        // getNextStartedActivity takes the intent off the queue, so each choose() call sees only
        // the screen its own click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void chargeStateShowsRateAndTimeLeftAndDetailComparesWindows() throws Exception {
        View page = page(AnalysisTabsFragment.ChargePage.class);
        // The rate appears only once the page has read the stored history, so the other labels are
        // checked after it shows.
        waitFor(() -> texts(page).contains("-10%/hr"));
        assertTrue(texts(page).toString(), texts(page).containsAll(Arrays.asList("Discharge rate", "Time to empty", "7hr 45min")));
        // The first card is the charge state; clicking it opens the detail dialog, which then
        // holds the window comparisons read below.
        find(page, CardView.class).get(0).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> texts(dialog).contains("Discharging"));
        assertTrue(texts(dialog).toString(), texts(dialog).containsAll(Arrays.asList("30 min", "1 hr", "2 hr", "Charging", "100%", "-10.0%/hr")));
    }

    @Test
    public void processAlertsListScoredAppsWithChartsAndActions() throws Exception {
        View page = page(AnalysisTabsFragment.AlertsPage.class);
        waitFor(() -> !find(page, ProcessAlertView.class).isEmpty());
        ProcessAlertView alert = find(page, ProcessAlertView.class).get(0);
        assertTrue(texts(alert).toString(), texts(alert).get(0).startsWith("Device Monitor used much power in the last two hours"));
        assertEquals(4, find(alert, ColumnPlot.class).size()); // usage, power, wake locks, display strip

        // The stored rows name this app's own package, so "Open" starts this app's MainActivity.
        assertEquals(MainActivity.class.getName(), choose(alert, "Open").getComponent().getClassName());
        Intent history = choose(alert, "History");
        assertEquals(AppActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("nextapp.sp", history.getStringExtra(AppConstants.EXTRA_PACKAGE_NAME));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, choose(alert, "App settings").getAction());

        // An AtomicBoolean gives the anonymous receiver a final holder it can set and waitFor can
        // read.
        AtomicBoolean ended = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended.set(true);
            }
        }, new IntentFilter(AppConstants.ACTION_PROCESS_STATE_CHANGED));
        // A long press on the first image button is expected to change the process state, which
        // the receiver above sees as a local broadcast.
        find(alert, ImageButton.class).get(0).performLongClick();
        waitFor(ended::get);
    }
}
