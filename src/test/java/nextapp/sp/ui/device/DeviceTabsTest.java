/*
 * Drives the device screen's six tabs inside a Robolectric main activity and checks what each tab
 * shows once its background loading has finished. Every test calls open, which builds a fresh
 * activity, picks the drawer's device entry and selects one tab by index, then polls the returned
 * pager's text through the Views helpers. Inputs a tab reads while loading are planted before
 * open: a sticky battery broadcast, statistics for the root filesystem, and a simulated location.
 * Tabs that ask for a permission get it through grant, which must run after open because it checks
 * the request the tab made on the stored activity.
 */
package nextapp.sp.ui.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.storage.StorageRoots;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.view.CardListView;

import static nextapp.sp.ui.device.Views.click;
import static nextapp.sp.ui.device.Views.find;
import static nextapp.sp.ui.device.Views.settle;
import static nextapp.sp.ui.device.Views.texts;
import static nextapp.sp.ui.device.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 4000dp height lets each list lay out more rows at once, so texts can find them without
 * scrolling; only the storage test scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class DeviceTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by grant and the tools test; each call to open replaces it with a new
     * activity.
     */
    private MainActivity activity;

    /** From the start: the drawer's device entry, then one of the six tabs. */
    private ViewPager open(int tab) throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_device, 0);
        // Lets the fragment switch and its queued main-looper work run before the tab layout is
        // looked up.
        settle(100);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Fails early if the tab count changes, since callers pick tabs by the indexes 0 to 5.
        assertEquals(6, tabs.getTabCount());
        tabs.getTabAt(tab).select();
        settle(100);
        // The first ViewPager found depth-first under the fragment container is the one holding
        // the tab pages.
        return find(activity.findViewById(R.id.fragment_container), ViewPager.class).get(0);
    }

    private void grant(String permission, int requestCode) {
        // Confirms that the tab asked for this permission, as the first entry of its most recent
        // request, before granting it.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        // Delivers the result by hand with the tab's own request code (1002 for phone state, 1003
        // for location), which the tests expect to make the tab reload.
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void deviceInfoShowsBuildProcessorKernelAndLiveClock() throws Exception {
        ViewPager pager = open(0);
        // A line of three comma-separated numbers with two decimals each serves as the sign that
        // the tab's values have loaded, before the rest is read.
        waitFor(() -> texts(pager).stream().anyMatch(t -> t.matches("\\d+\\.\\d\\d, \\d+\\.\\d\\d, \\d+\\.\\d\\d")));
        List<String> texts = texts(pager);
        assertTrue(texts.contains(android.os.Build.MODEL));
        assertTrue(texts.contains(app.getString(R.string.device_prompt_core_count)));
        assertTrue(texts.contains(app.getString(R.string.device_prompt_kernel)));
        assertTrue(texts.contains(app.getString(R.string.device_prompt_uptime)));
        assertTrue(texts.contains(app.getString(R.string.device_heading_vm)));
        assertTrue(texts.contains(app.getString(R.string.device_prompt_density)));
        // Today's date, in the platform's full date style, must appear among the texts.
        assertTrue(texts.contains(DateFormat.getDateInstance(DateFormat.FULL).format(new Date())));
    }

    @Test
    public void batteryShowsTheBatteryBroadcast() throws Exception {
        // Sent as a sticky broadcast before the tab opens, so its receiver gets the intent as soon
        // as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra("max_charging_voltage", 5000000));
        ViewPager pager = open(2);
        waitFor(() -> texts(pager).contains("Li-ion"));
        List<String> texts = texts(pager);
        assertTrue(texts.contains(app.getString(R.string.device_power_health_value_good)));
        assertTrue(texts.contains(app.getString(R.string.device_power_state_charge_usb)));
        // The expected text comes from BatteryStatus itself, so this checks that the tab shows
        // that text rather than working it out from the 5000000 extra.
        assertTrue(texts.contains(BatteryStatus.getChargingVoltageText(app.getResources()).toString()));
        // Level 45 on a scale of 50 gives 45 / 50 = 90 percent.
        assertEquals(90, BatteryStatus.batteryLevel);
        // Temperature arrives in tenths of a degree, so 312 becomes 31.2.
        assertEquals(31.2f, BatteryStatus.temperature, 0.001f);
        assertEquals(4100, BatteryStatus.voltage);
    }

    @Test
    public void storageShowsVolumesAndMountTableWithSizes() throws Exception {
        File root = new File("/");
        // Registers statistics for "/" taken from the real filesystem, converted to ShadowStatFs
        // blocks, so the storage tab has sizes to show for the root.
        ShadowStatFs.registerStats("/", (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ViewPager pager = open(1);
        waitFor(() -> texts(pager).contains(app.getString(R.string.device_heading_user_storage)));
        CardListView list = null;
        // Keeps the last card list whose texts include the user storage heading, because the pager
        // also holds the lists of other pages.
        for (CardListView l : find(pager, CardListView.class)) {
            if (texts(l).contains(app.getString(R.string.device_heading_user_storage))) list = l;
        }
        List<String> texts = texts(list);
        // Scrolls 2000 pixels at a time and adds each new batch of texts, since rows below the
        // screen are not laid out until scrolled in; repeats do no harm because only contains is
        // used.
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 2000);
            texts.addAll(texts(list));
        }
        // The first storage root's path must be among the listed volumes.
        assertTrue(texts.contains(StorageRoots.getInstance(app).getRoots()[0].getPath()));
        assertTrue(texts.contains(app.getString(R.string.device_storage_prompt_block_size)));
        assertTrue(texts.contains("/system"));
        assertTrue(texts.contains(app.getString(R.string.device_heading_other_filesystems)));
        assertTrue(texts.contains(app.getString(R.string.device_storage_prompt_fs_type)));
    }

    @Test
    public void networkAsksForPhoneStateAndReloadsWhenGranted() throws Exception {
        ViewPager pager = open(3);
        // Before the grant, the telephony section shows its not-available text beside the network
        // interfaces.
        waitFor(() -> texts(pager).contains(app.getString(R.string.device_network_telephony_na)));
        assertTrue(texts(pager).contains(app.getString(R.string.device_heading_network_interfaces)));
        grant(Manifest.permission.READ_PHONE_STATE, 1002);
        waitFor(() -> texts(pager).contains(app.getString(R.string.device_network_prompt_data_state)));
        // Extra settle time lets any second reload finish, so the count below catches a telephony
        // section that was added again instead of replaced.
        settle(200);
        assertEquals(1, Collections.frequency(texts(pager), app.getString(R.string.device_heading_telephony)));
    }

    @Test
    public void locationAsksForPermissionThenShowsLastKnownLocation() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.125);
        fix.setTime(System.currentTimeMillis());
        // Simulated before open, so this location is already the last known one when the tab reads
        // it after the grant.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ViewPager pager = open(4);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, 1003);
        // Coordinates are compared in the degrees, minutes and seconds form that Location.convert
        // gives for 51.5 and -0.125.
        waitFor(() -> texts(pager).contains(Location.convert(51.5, Location.FORMAT_SECONDS)));
        assertTrue(texts(pager).contains(Location.convert(-0.125, Location.FORMAT_SECONDS)));
    }

    @Test
    public void toolsButtonsOpenTheirSystemScreens() throws Exception {
        ViewPager pager = open(5);
        waitFor(() -> texts(pager).contains(app.getString(R.string.device_tools_option_usage_stats)));
        // These three options start settings screens; the actions below must line up with these
        // labels by index.
        int[] screens = {R.string.device_tools_option_developer_options, R.string.device_tools_option_usage_stats,
                R.string.device_tools_option_accessibility_settings};
        String[] actions = {"android.settings.APPLICATION_DEVELOPMENT_SETTINGS", "android.settings.USAGE_ACCESS_SETTINGS",
                "android.settings.ACCESSIBILITY_SETTINGS"};
        for (int i = 0; i < 3; i++) {
            click(pager, app.getString(screens[i]));
            // Reads the next started activity from the shadow's queue, so each click is checked
            // before the next one.
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
        int[] codes = {R.string.device_tools_option_testing_settings, R.string.device_tools_option_google_play_services_debug,
                R.string.device_tools_option_google_partner_setup_debug};
        // The remaining three options send broadcasts instead of starting activities.
        for (int code : codes) click(pager, app.getString(code));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String data = "";
        // Joins the data of every secret-code broadcast in sending order, each followed by a
        // space, so the expected string checks both their order and their count.
        for (Intent intent : sent) if ("android.provider.Telephony.SECRET_CODE".equals(intent.getAction())) data += intent.getData() + " ";
        assertEquals("android_secret_code://4636 android_secret_code://426 android_secret_code://759 ", data);
    }
}
