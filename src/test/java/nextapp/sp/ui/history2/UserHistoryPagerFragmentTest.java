/*
 * Checks the user history pager against foreground records that storeForegroundRecords saves
 * through HistoryStore: a chart page with per-app shares for several periods, and a log page with
 * a duration filter, a detail dialog and navigation. page builds a fresh main activity, switches
 * to the user history entry, idles the main looper and returns the view of the first child
 * fragment of the requested class. Each test then waits for the mail record to appear before
 * checking anything. The broadcast manager reset in the setup has to happen before page creates
 * the test's activity.
 */
package nextapp.sp.ui.history2;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.history.ForegroundRecord;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.overview.OverviewFragment;
import nextapp.sp.ui.view.meter.PieMeter;

import static nextapp.sp.ui.device.Views.click;
import static nextapp.sp.ui.device.Views.find;
import static nextapp.sp.ui.device.Views.tapRow;
import static nextapp.sp.ui.device.Views.texts;
import static nextapp.sp.ui.device.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class UserHistoryPagerFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /** Foreground records as the accessibility monitor stores them: an hour of mail, two minutes of maps, the display off, the system bar. */
    @Before
    public void storeForegroundRecords() throws Exception {
        // The static instance outlives each test and would send ACTION_NAVIGATE to earlier tests' activities too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        long now = System.currentTimeMillis();
        // Mail runs from 180 to 120 minutes ago, exactly 60 minutes, which the detail dialog shows
        // as 1:00:00.
        ForegroundRecord mail = new ForegroundRecord(now - 180 * 60000L, now - 120 * 60000L, "com.example.mail", 1);
        // The dialog shows these two values, 57 and 25, as 5.7% and 2%.
        mail.cpuUsage = 57;
        mail.batteryUsage = 25;
        // The null-named record, whose last argument is 3 while the others have 1, is the
        // display-off period from 118 to 60 minutes ago.
        new HistoryStore(context).saveForegroundAll(Arrays.asList(
                new ForegroundRecord(now - 60 * 60000L, now - 59 * 60000L, "com.android.systemui", 1),
                new ForegroundRecord(now - 118 * 60000L, now - 60 * 60000L, null, 3),
                new ForegroundRecord(now - 120 * 60000L, now - 118 * 60000L, "com.example.maps", 1),
                mail));
    }

    private View page(Class<? extends Fragment> type) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_user_history));
        // Idling runs the fragment transaction so the pager and its child fragments exist before
        // they are searched.
        shadowOf(activity.getMainLooper()).idle();
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // Returns the view at once; callers wait for loading themselves.
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getName());
    }

    @Test
    public void chartShowsUsagePerAppOverEachPeriod() throws Exception {
        View page = page(UserHistoryChartFragment.class);
        for (int next : new int[] {0, 2, 1}) { // opens on 24 hours, then 12 hours and the week
            waitFor(() -> texts(page).contains("com.example.mail"));
            Spinner spinner = find(page, Spinner.class).get(0);
            // The spinner offers ten period choices.
            assertEquals(10, spinner.getAdapter().getCount());
            // Of 63 active minutes (121 recorded, 58 with the display off): mail 60, maps 2, system bar 1.
            assertTrue(texts(page).containsAll(Arrays.asList("95%", "com.example.mail", "1h 0m ", "3.2%", "com.example.maps", "2m ")));
            // Two pie meters show in every period; the shares come from 60 / 63 = 95.2%, shown as
            // 95%, and 2 / 63 = 3.17%, shown as 3.2%.
            assertEquals(2, find(page, PieMeter.class).size());
            // Calls the listener directly, so even reselecting position 0 must make the page
            // rebuild.
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, next, 0);
            // The page has reloaded once its spinner is gone or replaced by a new instance; only
            // then is the next period checked.
            waitFor(() -> find(page, Spinner.class).isEmpty() || find(page, Spinner.class).get(0) != spinner);
        }
    }

    @Test
    public void logListsRecordsWithDurationFilterAndDetailDialog() throws Exception {
        View page = page(UserHistoryFragment.class);
        waitFor(() -> texts(page).contains("com.example.mail"));
        // The default Apps only filter hides the system bar record but keeps the display-off
        // record.
        assertTrue(texts(page).containsAll(Arrays.asList("Apps only", "com.example.maps", "Display off")));
        assertFalse(texts(page).contains("com.android.systemui"));

        SeekBar filter = find(page, SeekBar.class).get(0);
        // Filter step 3 sets a five-minute minimum: maps, at 2 minutes, drops out and mail, at 60,
        // stays.
        shadowOf(filter).getOnSeekBarChangeListener().onProgressChanged(filter, 3, true);
        waitFor(() -> !texts(page).contains("com.example.maps"));
        assertTrue(texts(page).containsAll(Arrays.asList("5 minutes or longer", "com.example.mail")));
        // The display-off row disappears as well, despite its 58 minutes.
        assertFalse(texts(page).contains("Display off"));

        tapRow(page, "com.example.mail");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("com.example.mail", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("1:00:00", "2%", "5.7%")));
        click(dialog.getWindow().getDecorView(), "App details");
        // Idling lets the click's queued work run before the started activity is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("com.example.mail", shadowOf(activity).getNextStartedActivity().getStringExtra(AppConstants.EXTRA_PACKAGE_NAME));

        // Navigation requests travel over the local broadcast manager; the overview target must
        // replace the fragment in the container.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(AppConstants.ACTION_NAVIGATE).putExtra(AppConstants.EXTRA_NAVIGATION_TARGET, "overview"));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OverviewFragment);
    }

    @Test
    public void inactiveMonitorWarningOpensAccessibilitySettingsOrRootDialog() throws Exception {
        // With the root preference on, the warning offers a root action as well as the settings
        // action.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppPreferences.KEY_ROOT, true).commit();
        View page = page(UserHistoryFragment.class);
        waitFor(() -> texts(page).contains("com.example.mail"));
        click(page, context.getString(R.string.user_history_warning_action));
        // The first action opens the platform's accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(page, context.getString(R.string.user_history_warning_action_root));
        // The root action opens a dialog titled for enabling root foreground usage instead of
        // starting an activity.
        assertEquals(context.getString(R.string.settings_root_foreground_usage_enable_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
    }
}
