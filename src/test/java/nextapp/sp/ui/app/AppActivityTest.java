/*
 * Robolectric tests of the per-app screen for a package installed through the package manager
 * shadow. install() writes a 40000-byte APK file into the cache directory and registers version 12
 * ("1.2") of the package. Each test builds the launch intent with launch(), starts AppActivity
 * from it, and polls the window's visible text with await or awaitText. Those helpers sleep and
 * advance the main looper in turns, so both background work and main-thread posts finish. The
 * tests cover each tab, the options menu, and archive round trips. Several of them check the
 * intent the activity starts after it finishes itself.
 */
package nextapp.sp.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.StorageUsage;
import nextapp.sp.history.HistoryEntry;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.history.ProcessSample;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.view.plot.ColumnPlot;

/**
 * Starts AppActivity with the intent AppLauncher builds, for a package installed through the
 * package manager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class AppActivityTest {
    private static final String PKG = "com.example.demo";
    private Context context;
    /**
     * Source file of the installed package; the archive test compares its length with the copy the
     * archive makes.
     */
    private File apk;

    @Before
    public void install() throws Exception {
        context = RuntimeEnvironment.getApplication();
        apk = new File(context.getCacheDir(), "demo.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // 40000 bytes is about 39 KiB, so the storage tab shows the APK size in KiB.
            out.write(new byte[40000]);
        }
        shadowOf(context.getPackageManager()).installPackage(packageInfo(12, "1.2"));
    }

    /**
     * Builds the package description shared by the install and the archive entries; only code and
     * name differ. The two permissions land in different groups on the permissions tab, with the
     * custom one under "Other". The required camera feature is shown as "android.hardware.camera
     * required" on the info tab, and the single service fills the services tab.
     */
    private PackageInfo packageInfo(int code, String name) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionCode = code;
        pi.versionName = name;
        // Installed one day ago and never updated, so both timestamps are the same.
        pi.firstInstallTime = System.currentTimeMillis() - 86400000L;
        pi.lastUpdateTime = pi.firstInstallTime;
        pi.requestedPermissions = new String[] { "android.permission.INTERNET", "com.example.demo.permission.OWN" };
        FeatureInfo feature = new FeatureInfo();
        feature.name = "android.hardware.camera";
        feature.flags = FeatureInfo.FLAG_REQUIRED;
        pi.reqFeatures = new FeatureInfo[] { feature };
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.nonLocalizedLabel = "Demo";
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        pi.applicationInfo.enabled = true;
        ServiceInfo service = new ServiceInfo();
        service.name = PKG + ".SyncService";
        service.packageName = PKG;
        service.enabled = true;
        // The service shares the package's ApplicationInfo object, so both describe the same app.
        service.applicationInfo = pi.applicationInfo;
        pi.services = new ServiceInfo[] { service };
        return pi;
    }

    /**
     * A bare Activity acts as the starting screen, so the intent AppLauncher builds is captured by
     * its shadow instead of being run. Callers pass pid -1 except where a live process is wanted.
     */
    private Intent launch(AppConstants.EventType tab, int pid) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AppLauncher.startAppActivity(from, PKG, pid, true, tab, null, 0);
        return shadowOf(from).getNextStartedActivity();
    }

    private static AppActivity start(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    /**
     * Tries at most 400 rounds of a 50 ms sleep plus 50 ms of looper time, about 20 s of wall
     * time. The sleep lets worker threads run, and idleFor runs main-thread posts, including
     * delayed ones. The final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first walk that collects only views that are shown, so hidden pages and gone views are
     * skipped. It still descends into every ViewGroup, and results come back in layout order.
     */
    private static <T> List<T> find(View view, Class<T> type, List<T> result) {
        if (type.isInstance(view) && view.isShown()) {
            result.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                find(((ViewGroup) view).getChildAt(i), type, result);
            }
        }
        return result;
    }

    /**
     * Texts are joined with a newline after each one; the regex in the status test depends on that
     * separator.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : find(view, TextView.class, new ArrayList<TextView>())) {
            sb.append(tv.getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Every part must appear as a substring of the joined text, in any order and possibly within
     * one longer label.
     */
    private static void awaitText(View view, String... parts) throws InterruptedException {
        await(() -> {
            String all = texts(view);
            for (String part : parts) {
                if (!all.contains(part)) {
                    return false;
                }
            }
            return true;
        });
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void infoTabShowsPackageAndSpinnerOpensArchivedVersion() throws Exception {
        // An empty file at the path ArchiveManager uses for version 11; mkdirs is needed because
        // the archive directory may not exist yet.
        File archive = ArchiveManager.getArchiveFile(context, PKG, 11);
        archive.getParentFile().mkdirs();
        archive.createNewFile();
        // The shadow reports version 11 ("1.1") for that path, so the file reads as an older
        // archived build.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(archive.getAbsolutePath(), packageInfo(11, "1.1"));

        AppActivity activity = start(launch(AppConstants.EventType.INFO, -1));
        awaitText(root(activity), "Demo", PKG, "User app", "1.2", "12", "Installed", "Updated", "Features",
                "android.hardware.camera required");

        AppCompatSpinner spinner = find(root(activity), AppCompatSpinner.class, new ArrayList<AppCompatSpinner>()).get(0);
        // Two entries: the installed version and the single archive.
        await(() -> spinner.getCount() == 2);
        // Calling the listener directly for position 1 (the archive) makes the screen finish and
        // restart itself for the archive file.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(archive.getAbsolutePath(), relaunch.getStringExtra(AppConstants.EXTRA_ARCHIVE_PATH));

        AppActivity archived = start(relaunch);
        awaitText(root(archived), "Archived: Demo", "Archive", "1.1");
    }

    @Test
    public void statusTabShowsRunningProcess() throws Exception {
        // /proc/self resolves to this test JVM's own process, so the status tab has a real process
        // to sample.
        int pid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch(AppConstants.EventType.STATUS, pid)).setup();
        AppActivity activity = controller.get();
        awaitText(root(activity), "PID", String.valueOf(pid), "Total time", "%", "Resident");
        // (?s) lets . match newlines; the pattern needs a digit at the start of the line after
        // "Resident", so it waits for the value to be filled in and not just the label.
        await(() -> texts(root(activity)).matches("(?s).*Resident\n\\d.*"));
        controller.pause(); // else the status poller keeps sampling the processor in later tests
    }

    @Test
    public void historyTabChartsStoredHistory() throws Exception {
        long now = System.currentTimeMillis();
        HistoryStore store = new HistoryStore(context);
        // One ten-minute window, from an hour ago to fifty minutes ago; the process sample covers
        // the same window for this package.
        HistoryEntry entry = new HistoryEntry(now - 3600000L, now - 3000000L);
        entry.batteryLevel = 800;
        store.saveMasterEntry(entry);
        ProcessSample sample = new ProcessSample();
        sample.startTime = now - 3600000L;
        sample.endTime = now - 3000000L;
        sample.name = PKG;
        sample.cpuTime = 600;
        sample.load = 500;
        store.saveProcessEntries(Collections.singletonMap(null, sample));

        AppActivity activity = start(launch(AppConstants.EventType.HISTORY, -1));
        // Passes once any shown ColumnPlot backed by a PercentDataSource has a positive value in
        // row 0 of some column, i.e. the stored sample reached a chart.
        await(() -> {
            for (ColumnPlot plot : find(root(activity), ColumnPlot.class, new ArrayList<ColumnPlot>())) {
                if (plot.getData() instanceof PercentDataSource) {
                    for (int i = 0; i < plot.getData().getColumnCount(); ++i) {
                        if (plot.getData().getValue(i, 0) > 0) {
                            return true;
                        }
                    }
                }
            }
            return false;
        });
    }

    @Test
    public void storageTabShowsSizes() throws Exception {
        AppActivity activity = start(launch(AppConstants.EventType.INFO, -1));
        ViewPager pager = activity.findViewById(R.id.container);
        // The storage tab is found by its title string id, not by a fixed position in the pager.
        pager.setCurrentItem(((TabPagerAdapter) pager.getAdapter()).positionForTabId(R.string.app_title_storage));
        awaitText(root(activity), context.getString(StorageUsage.StorageElement.APK.labelResId), "KiB");
    }

    @Test
    public void permissionsTabListsPermissionsByGroup() throws Exception {
        AppActivity activity = start(launch(AppConstants.EventType.PERMISSIONS, -1));
        // INTERNET is listed under its group label, and the custom permission falls under "Other".
        awaitText(root(activity), context.getString(R.string.synthetic_permission_group_internet),
                "android.permission.INTERNET", "Other", "com.example.demo.permission.OWN");
    }

    @Test
    public void servicesTabEditsThroughRootShell() throws Exception {
        // With the root preference set, service changes go through the root shell.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppPreferences.KEY_ROOT, true).commit();
        AppActivity activity = start(launch(AppConstants.EventType.SERVICES, -1));
        awaitText(root(activity), "SyncService", PKG);

        FloatingActionButton fab = find(root(activity), FloatingActionButton.class, new ArrayList<FloatingActionButton>()).get(0);
        // The first click shows the service switches; after one switch is flipped, the second
        // click asks for confirmation in a dialog.
        fab.performClick();
        await(() -> !find(root(activity), SwitchCompat.class, new ArrayList<SwitchCompat>()).isEmpty());
        find(root(activity), SwitchCompat.class, new ArrayList<SwitchCompat>()).get(0).performClick();
        fab.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        awaitText(dialog.getWindow().getDecorView(), "Disable", "SyncService");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The root shell runs "pm disable"; on success the screen reopens on the services tab.
        await(activity::isFinishing);
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        // The relaunch carries the services tab id, so the new screen opens where the edit was
        // made.
        assertEquals(AppConstants.EventType.SERVICES.id, relaunch.getStringExtra(AppConstants.EXTRA_EVENT_TYPE));
        assertEquals(4, relaunch.getIntExtra(AppConstants.EXTRA_RESULT_FLAGS, 0));
    }

    @Test
    public void menuOpensSettingsStoreUninstallAndStopsProcess() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = PKG;
        launcher.activityInfo.name = PKG + ".Main";
        // A launcher entry for the package lets the "open" item resolve to PKG + ".Main".
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), launcher);
        AppActivity activity = start(launch(AppConstants.EventType.INFO, -1));
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_open);
        assertEquals(PKG + ".Main", shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_control_panel);
        // App settings open through a "package:" URI for this package.
        assertEquals("package:" + PKG, shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.action_play_store);
        assertEquals("market://details?id=" + PKG, shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.action_uninstall);
        assertEquals(Intent.ACTION_DELETE, shadow.getNextStartedActivity().getAction());
        shadow.clickMenuItem(R.id.action_end_process);
        awaitText(root(activity), context.getString(R.string.app_toast_process_ended));
        shadow.clickMenuItem(R.id.action_force_stop_kill);
        // Force stop asks first, so the test only checks that the dialog offers that option.
        awaitText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                context.getString(R.string.kill_dialog_option_force_stop));
        shadow.clickMenuItem(R.id.action_refresh);
        // After refresh the package's label and version are shown again.
        awaitText(root(activity), "Demo", "1.2");
    }

    @Test
    public void menuCreatesInstallsAndErasesArchive() throws Exception {
        File archive = ArchiveManager.getArchiveFile(context, PKG, 12);
        // The archive info is set before the file exists, so the archived screen can read version
        // 1.2 from that path once the copy is made.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(archive.getAbsolutePath(), packageInfo(12, "1.2"));
        AppActivity activity = start(launch(AppConstants.EventType.INFO, -1));
        shadowOf(activity).clickMenuItem(R.id.action_archive_create);
        // Creating the archive finishes the screen and starts it again for the archive.
        await(activity::isFinishing);
        // The archive is a byte-for-byte-sized copy of the 40000-byte APK.
        assertEquals(apk.length(), archive.length());
        AppActivity archived = start(shadowOf(activity).getNextStartedActivity());
        awaitText(root(archived), "Archived: Demo", "Demo was archived.");

        shadowOf(archived).clickMenuItem(R.id.action_archive_install);
        Intent install = shadowOf(archived).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // Installing goes through the app's FileProvider, whose URI ends with the archive's
        // absolute path.
        assertEquals("content://nextapp.sp.FileProvider" + archive.getAbsolutePath(), install.getDataString());

        shadowOf(archived).clickMenuItem(R.id.action_archive_erase);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Erasing the archive also finishes the screen, after the confirmation above.
        await(archived::isFinishing);
        assertFalse(archive.exists());
        assertEquals(2, shadowOf(archived).getNextStartedActivity().getIntExtra(AppConstants.EXTRA_RESULT_FLAGS, 0));
    }
}
