/*
 * Walks the debug setup wizard in DebugSetupActivity under Robolectric. start() launches the
 * activity with a plain intent, clicks one of its path options and idles the looper so the pager
 * has moved on; page() looks up a page's fragment by class and returns its root view, or a child
 * when given an id. Tests step through the pages with the floating button and back, change device
 * state (the ADB setting, a USB plug broadcast, granted permissions) and wait for each page's
 * check marks to follow. The last test checks that the chosen desktop system is saved in
 * preferences and that a new activity starts with it.
 */
package nextapp.sp.ui.setup;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;

import static nextapp.sp.ui.device.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugSetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the controller so each test can pause the activity when it ends.
     */
    private ActivityController<DebugSetupActivity> start(int option) {
        // Started as the overview's enhanced-stats card starts it.
        ActivityController<DebugSetupActivity> c = Robolectric.buildActivity(DebugSetupActivity.class,
                new Intent(app, DebugSetupActivity.class)).setup();
        c.get().findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * An id of 0 asks for the fragment's root view. Only fragments the activity has attached are
     * searched, and the tests move the pager to a page before asking for it; with no match the
     * test fails with the class name.
     */
    private static View page(DebugSetupActivity a, Class<?> type, int id) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return id == 0 ? f.getView() : f.getView().findViewById(id);
        }
        throw new AssertionError(type.getName());
    }

    @Test
    public void pagesFollowTheChosenPathWithNextAndBack() {
        ActivityController<DebugSetupActivity> c = start(R.id.option_app);
        DebugSetupActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.container);
        View fab = a.findViewById(R.id.fab);
        // Picking the app option moves the pager from the option page to item 1 and shows the next
        // button.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Each next press moves forward one page: this one reaches item 2, the download page, and
        // the two presses below reach item 4.
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The app path shows the app layouts, not the adb commands.
        TextView download = (TextView) ((ViewGroup) page(a, DownloadFragment.class, 0)).getChildAt(0);
        assertEquals(app.getString(R.string.debug_setup_download_app_description), download.getText().toString());
        fab.performClick();
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getCurrentItem());
        // On the last page the button turns into an exit button.
        assertEquals(R.drawable.ic_fab_exit, shadowOf(((FloatingActionButton) fab).getDrawable()).getCreatedFromResId());
        // The app path leaves out the adb command page, so no command view is in the window.
        assertEquals(null, a.findViewById(R.id.command_dump));
        fab.performClick();
        // Exit on the last page asks first through a dialog instead of closing at once.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back from item 4 goes to the previous page, item 3, rather than closing the activity.
        a.onBackPressed();
        assertEquals(3, pager.getCurrentItem());
        c.pause();
    }

    @Test
    public void stateChecksFollowTheDevice() throws InterruptedException {
        ActivityController<DebugSetupActivity> c = start(R.id.option_adb);
        DebugSetupActivity a = c.get();
        View usbOk = page(a, UsbDebugFragment.class, R.id.state_check_ok);
        // ADB_ENABLED has not been set yet, so the USB-debugging check mark starts hidden.
        assertEquals(View.GONE, usbOk.getVisibility());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // The page picks the new setting up later, so the test polls instead of asserting at once.
        waitFor(() -> usbOk.getVisibility() == View.VISIBLE);

        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        View plugOk = page(a, ConnectFragment.class, R.id.state_check_ok);
        assertEquals(View.GONE, plugOk.getVisibility());
        // A sticky battery broadcast reporting USB power is what the connect page's plug check
        // reads.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        waitFor(() -> plugOk.getVisibility() == View.VISIBLE);

        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(4);
        // The three permissions the execute page checks are granted to the app, and the test then
        // waits for the interact check to show.
        shadowOf(app).grantPermissions("android.permission.DUMP", "android.permission.PACKAGE_USAGE_STATS",
                "android.permission.INTERACT_ACROSS_USERS");
        waitFor(() -> page(a, ExecuteFragment.class, R.id.state_check_interact).getVisibility() == View.VISIBLE);
        // All three permissions are held, but dumpsys belongs to the device: without its answer
        // setup is not complete and the execute page says so.
        assertFalse(a.isSetupComplete());
        assertEquals(View.VISIBLE, page(a, ExecuteFragment.class, R.id.state_check_fail).getVisibility());
        c.pause();
    }

    @Test
    public void executePageShowsCommandsForTheKeptDesktopSystem() {
        ActivityController<DebugSetupActivity> c = start(R.id.option_adb);
        ((ViewPager) c.get().findViewById(R.id.container)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        TextView command = (TextView) page(c.get(), ExecuteFragment.class, R.id.command_dump);
        assertEquals(app.getString(R.string.debug_setup_execute_adb_command_1_windows), command.getText().toString());
        page(c.get(), ExecuteFragment.class, R.id.os_unix).performClick();
        assertEquals(app.getString(R.string.debug_setup_execute_adb_command_1_unix), command.getText().toString());
        assertTrue(AppPreferences.from(app).isDesktopOSUnix());
        c.pause();

        // A second activity reads the stored choice: its switch starts checked and it shows the
        // Unix command.
        c = start(R.id.option_adb);
        ((ViewPager) c.get().findViewById(R.id.container)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SwitchCompat) page(c.get(), ExecuteFragment.class, R.id.os_switch)).isChecked());
        assertEquals(app.getString(R.string.debug_setup_execute_adb_command_1_unix),
                ((TextView) page(c.get(), ExecuteFragment.class, R.id.command_dump)).getText().toString());
        c.pause();
    }
}
