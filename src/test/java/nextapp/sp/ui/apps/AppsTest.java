/*
 * Robolectric tests of the apps section of the main window on a wide, extra-large screen. Setup
 * resets the storage roots, registers a camera permission and its group with the package manager
 * shadow, and installs two packages that both request that permission: "Notes" as a user app and
 * "Clock" as a system app. Each test opens a pager tab with openTab() and gets its RecyclerView
 * from list(). list() forces a 2000-pixel layout so the item views exist, and card() can then find
 * them by label. The tests cover the installed and system lists, the archived list, and permission
 * grants through the root shell.
 */
package nextapp.sp.ui.apps;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.storage.StorageRoots;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.app.AppActivity;
import nextapp.sp.ui.app2.AppDialog;

import static nextapp.sp.ui.device.Views.find;
import static nextapp.sp.ui.device.Views.texts;
import static nextapp.sp.ui.live.LiveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A wide, extra-large screen, so the app lists are grids. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge")
public class AppsTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String CAMERA_GROUP = "android.permission-group.CAMERA";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openTab() and read for the intents its screens start; each openTab() call replaces it
     * with a new activity.
     */
    private MainActivity activity;

    @Before
    public void installPackages() throws Exception {
        // The storage roots are kept for the process; this test's storage is new.
        StorageRoots.reinitialize(app);
        PermissionInfo permission = new PermissionInfo();
        permission.name = CAMERA;
        permission.group = CAMERA_GROUP;
        shadowOf(app.getPackageManager()).addPermissionInfo(permission);
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = CAMERA_GROUP;
        group.nonLocalizedLabel = "Camera";
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
        install("com.example.notes", "Notes", 0);
        // FLAG_SYSTEM keeps Clock out of the installed tab and puts it on the system tab, as the
        // first test checks.
        install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
    }

    private void install(String name, String label, int flags) throws Exception {
        File apk = new File(app.getCacheDir(), name + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The APK file is four bytes long, so a full copy also measures 4 bytes, which the
            // archive check relies on.
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 3;
        info.versionName = "1.3";
        info.requestedPermissions = new String[]{CAMERA};
        // The flags array runs parallel to requestedPermissions; 0 sets none of the
        // PackageInfo.REQUESTED_PERMISSION_* bits, so camera reads as requested but not granted.
        info.requestedPermissionsFlags = new int[]{0};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        info.applicationInfo.targetSdkVersion = 28;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts the main window, picks "apps" in its drawer and shows the given tab. */
    private View openTab(int tab, Class<? extends Fragment> type) {
        // A new activity for each call, so each tab a test opens gets a fresh fragment stack.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_apps, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pagerFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((ViewPager) pagerFragment.getView()).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : pagerFragment.getChildFragmentManager().getFragments()) {
            // Tabs 0 and 1 are both InstalledAppsFragment and the pager keeps neighbouring pages
            // alive, so the fragment must also be the visible one.
            if (type.isInstance(f) && f.getUserVisibleHint()) return f.getView();
        }
        throw new AssertionError(type.getName());
    }

    private static RecyclerView list(View page) throws Exception {
        waitFor(() -> find(page, RecyclerView.class).size() > 0);
        RecyclerView list = find(page, RecyclerView.class).get(0);
        // An explicit 2000×2000 pixel measure and layout makes the RecyclerView create and bind
        // its item views, so getChildCount and card() can see them.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 2000);
        return list;
    }

    /**
     * Only child views that are currently attached are searched, so the wanted card must fit in
     * the 2000-pixel layout; otherwise the test fails with the label.
     */
    private static View card(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(label)) return list.getChildAt(i);
        }
        throw new AssertionError(label);
    }

    @Test
    public void installedAndSystemListsShowAppsArchiveAllAndOpenThem() throws Exception {
        RecyclerView list = list(openTab(0, InstalledAppsFragment.class));
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // The extra-large, wide screen should give more than one column.
        assertTrue(((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 1);
        assertTrue(texts(list).contains("Notes"));
        assertTrue(!texts(list).contains("Clock"));
        // The icon loads after the card is bound, so the test waits for a drawable before
        // clicking.
        waitFor(() -> ((ImageView) card(list, "Notes").findViewById(R.id.app_icon)).getDrawable() != null);

        // A tap opens the app's screen; a long press opens the app dialog.
        card(list, "Notes").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.notes", started.getStringExtra(AppConstants.EXTRA_PACKAGE_NAME));
        card(list, "Notes").performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // "Archive all" copies every user app that has no archive of its installed version.
        Fragment installed = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().getFragments().get(0);
        // A fake menu item drives the fragment's menu handler directly, without opening the
        // options menu.
        installed.onOptionsItemSelected(new RoboMenuItem(R.id.action_archive_all));
        File archive = ArchiveManager.getArchiveFile(app, "com.example.notes", 3);
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(app.getString(R.string.apps_message_archive_all_success)));
        // The archive is a full copy of the 4-byte APK of version 3.
        assertEquals(4, archive.length());
        // Clock is a system app, so no archive is made for it.
        assertTrue(!ArchiveManager.getArchiveFile(app, "com.example.clock", 3).exists());

        // Tab 1 is the system list, in a new activity.
        RecyclerView system = list(openTab(1, InstalledAppsFragment.class));
        waitFor(() -> texts(system).contains("Clock"));
    }

    @Test
    public void archivedListShowsArchivesAndOpensTheArchivedVersion() throws Exception {
        // The archive is made from the installed Notes APK before the archived tab is opened, so
        // the list shows it.
        new ArchiveManager(app).createArchive("com.example.notes");
        RecyclerView list = list(openTab(2, ArchivedAppsFragment.class));
        card(list, "Notes").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.notes", started.getStringExtra(AppConstants.EXTRA_PACKAGE_NAME));
        assertEquals(0x1000, started.getIntExtra(AppConstants.EXTRA_FLAGS, 0));
    }

    @Test
    public void permissionGroupsListAppsAndGrantThroughTheRootShell() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppPreferences.KEY_ROOT, true).commit();
        View page = openTab(3, PermissionsFragment.class);
        RecyclerView groups = list(page);
        // Both packages request camera: Notes counts as installed and Clock as system.
        waitFor(() -> texts(groups).contains("1 installed + 1 system"));
        card(groups, "Camera").performClick();
        // Opening a group replaces the page's content, and idle() lets that change happen before
        // the list is looked up again.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView apps = list(page);
        waitFor(() -> texts(apps).contains("Notes"));
        SwitchCompat grant = find(card(apps, "Notes"), SwitchCompat.class).get(0);
        assertEquals(View.VISIBLE, grant.getVisibility());
        // The switch only marks the change; the button click below applies it.
        grant.setChecked(true);
        find(page, FloatingActionButton.class).get(0).performClick();
        // pm belongs to the device: the command goes to the root shell and is logged.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(">>> pm grant 'com.example.notes' 'android.permission.CAMERA'")));

        // Back leaves the group and shows the group list again.
        activity.onBackPressed();
        waitFor(() -> texts(page).contains("Camera"));
        // Notes appears only inside the group, so its absence shows the page is back on the group
        // list.
        assertTrue(!texts(page).contains("Notes"));
    }
}
