/*
 * Drives the main screen and its neighbours. It checks the start state with toolbar, drawer,
 * overview and storage permission request. Each drawer entry must open its screen with a matching
 * title, and back must return to the overview. The settings and upgrade entries start their own
 * activities. The animation setting must be saved when its row is clicked, and an unfinished
 * upgrade purchase must leave the main screen as it was. Fragment changes are committed through
 * the main looper, so each lookup through screen idles it first.
 */
package nextapp.sp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.ui.analysis.AnalysisTabsFragment;
import nextapp.sp.ui.apps.AppsPagerFragment;
import nextapp.sp.ui.device.DeviceTabsFragment;
import nextapp.sp.ui.history.HistoryPagerFragment;
import nextapp.sp.ui.history2.UserHistoryPagerFragment;
import nextapp.sp.ui.internal.UpgradeActivity;
import nextapp.sp.ui.live.LivePagerFragment;
import nextapp.sp.ui.overview.OverviewFragment;
import nextapp.sp.ui.pref.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the tasks queued on the main looper, such as pending fragment transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles before the lookup, so the fragment found is the one the last action chose and not the
     * one before it.
     */
    private static Fragment screen(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Reads the title shown in the toolbar, which carries the current screen's name.
     */
    private static String title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void startShowsToolbarDrawerAndOverviewAndAsksForStorage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(screen(activity) instanceof OverviewFragment);
        assertEquals("Device Monitor", title(activity));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The drawer menu must hold nine items; adding or removing one changes this count.
        assertEquals(9, nav.getMenu().size());
        // The storage permission must be among those requested at start.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Tearing down the activity ends its pollers, which would otherwise keep running into
        // later tests.
        controller.pause().stop().destroy(); // else the overview's pollers keep sampling in later tests
    }

    @Test
    public void drawerEntriesOpenScreensAndBackReturnsToOverviewThenLeaves() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each row holds a menu id, the fragment class it must show and the suffix that must
        // follow "Device Monitor / " in the title.
        Object[][] entries = {
                {R.id.nav_live, LivePagerFragment.class, "Live"},
                {R.id.nav_history, HistoryPagerFragment.class, "History"},
                {R.id.nav_user_history, UserHistoryPagerFragment.class, "User history"},
                {R.id.nav_analysis, AnalysisTabsFragment.class, "Analysis"},
                {R.id.nav_apps, AppsPagerFragment.class, "Apps"},
                {R.id.nav_device, DeviceTabsFragment.class, "Device"},
        };
        for (Object[] entry : entries) {
            activity.onNavigationItemSelected(nav.getMenu().findItem((Integer) entry[0]));
            assertEquals(entry[1], screen(activity).getClass());
            assertEquals("Device Monitor / " + entry[2], title(activity));
            // Back from a drawer screen must return to the overview and restore the plain title
            // before the next row is tried.
            activity.onBackPressed();
            assertTrue(screen(activity) instanceof OverviewFragment);
            assertEquals("Device Monitor", title(activity));
        }
        // Settings and upgrade open activities rather than fragments, so the class of the started
        // intent is checked instead.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_upgrade));
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back on the overview must close the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsChangeIsKept() {
        PreferenceActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Animation is on by default, so one click must turn it off.
        assertTrue(AppPreferences.from(activity).isAnimation());
        CheckBoxPreference animation = (CheckBoxPreference) activity.findPreference("animation");
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // The preference's row is found by matching adapter items instead of assuming a fixed
        // position in the list.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == animation) {
                // The row index is passed as both position and id.
                list.performItemClick(null, i, i);
            }
        }
        assertFalse(animation.isChecked());
        // AppPreferences must read the change back, so it is stored and not just shown.
        assertFalse(AppPreferences.from(activity).isAnimation());
    }

    @Test
    public void upgradePurchaseEndsUnpaidAndEntryStays() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = controller.get().findViewById(R.id.nav_view);
        // The upgrade screen is started on its own with an empty intent while the main activity
        // stays alive.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, new Intent()).setup().get();
        upgrade.findViewById(R.id.purchase).performClick();
        idle();
        // The purchase does not complete here, so the screen must close and log that message under
        // the app's tag.
        assertTrue(upgrade.isFinishing());
        assertTrue(ShadowLog.getLogsForTag(AppConstants.LOG_TAG).stream()
                .anyMatch(log -> log.msg.equals("Upgrade purchase not completed.")));
        // The upgrade entry must stay in the drawer, and the main screen must still show the
        // overview.
        assertNotNull(nav.getMenu().findItem(R.id.nav_upgrade));
        assertTrue(screen(controller.get()) instanceof OverviewFragment);
        controller.pause().stop().destroy();
    }
}
