/*
 * Hosts a five-page setup wizard in a swipeable pager and keeps the device state its fragments
 * display. A battery receiver tracks whether USB power is attached, and a background StatePoller
 * thread re-checks three permissions and the ADB setting every 500 ms; both are started on each
 * resume and stopped on each pause. When a value changes, the poller writes it to the activity's
 * fields and sends a local broadcast (ACTION_STATE, ACTION_ROOT_STATE or ACTION_SETUP_STATE), and
 * fragments then read the fields back through the package-private getters. showAppSetup and
 * showAdbSetup set the mode, move to page 1 and broadcast ACTION_MODE.
 */
package nextapp.sp.ui.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.PreferencesProvider;
import nextapp.sp.R;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.hardware.AdbSettings;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.ui.view.ExtViewPager;

public class DebugSetupActivity extends AppCompatActivity implements PreferencesProvider {
    private ExtViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private FloatingActionButton fab;
    private AppPreferences settings;

    /**
     * The poller currently running, or null when none runs; replaced on each startMonitor.
     */
    private StatePoller monitor;
    /**
     * True while batteryReceiver is registered, so stopMonitor unregisters it only once per
     * registration.
     */
    private boolean monitorRegistered;
    /**
     * Set by the battery receiver on the main thread and cleared by the poller thread, which then
     * sends ACTION_STATE.
     */
    private boolean stateChanged;

    /**
     * Read once in onCreate from AdbSettings.isAdbEnabled and not refreshed afterwards, while
     * rootGranted is updated by the poller from the same call.
     */
    private boolean rootAvailable;
    private boolean rootGranted;
    private boolean plugged;

    /**
     * False selects the ADB path and true the app path; only showAppSetup and showAdbSetup change
     * it.
     */
    private boolean appMode = false;
    private boolean interactPermitted;
    private boolean dumpPermitted;
    private boolean usageStatsPermitted;
    /**
     * True only when all three permissions are granted and a BatteryStats read returned at least 5
     * lines.
     */
    private boolean setupComplete;

    /**
     * Page 0 is the start page, where the user picks a path, so the button and swiping are off
     * there. Pages below pagerAdapter.getCount() - 1 show the forward arrow and the rest show the exit
     * icon.
     */
    private void updateNavigation(int page) {
        fab.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
        viewPager.setPagingEnabled(page > 0);
        // With the five tabs added in onCreate, getCount() - 1 is 4, so pages 1 to 3 show the
        // arrow and page 4 shows the exit icon.
        fab.setImageResource(page < pagerAdapter.getCount() - 1 ? R.drawable.ic_fab_arrow_right : R.drawable.ic_fab_exit);
    }

    /**
     * Steps back one page, or closes the activity when already on page 0; both the back key and
     * the toolbar up button come here.
     */
    private void showPrevious() {
        int currentPage = viewPager.getCurrentItem();
        if (currentPage > 0) {
            viewPager.setCurrentItem(currentPage - 1);
        } else {
            finish();
        }
    }

    /**
     * Advances one page from the floating button; on the last page it finishes at once if
     * setupComplete, and otherwise asks for confirmation first.
     */
    private void showNext() {
        int currentPage = viewPager.getCurrentItem();
        if (currentPage < pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(currentPage + 1);
        } else {
            if (setupComplete) {
                finish();
                return;
            }

            // Confirm exit.
            new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(R.string.debug_setup_exit_incomplete_dialog_title)
                    .setMessage(R.string.debug_setup_exit_incomplete_dialog_message)
                    .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.generic_no, null)
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        showPrevious();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = AppPreferences.from(this);
        rootAvailable = AdbSettings.isAdbEnabled(this);

        setContentView(R.layout.activity_debug_setup);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNext();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Non-null here because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tab order fixes the page indexes: 0 start, 1 USB debugging, 2 install, 3 connect, 4
        // execute; showAppSetup and showAdbSetup jump to index 1, and updateNavigation treats
        // index 0 and the last index specially.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.debug_setup_tab_start, getString(R.string.debug_setup_tab_start)) {

            @Override
            public Fragment createFragment() {
                return StartFragment.newInstance();
            }
        });
        pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.debug_setup_tab_usb_debug, getString(R.string.debug_setup_tab_usb_debug)) {

            @Override
            public Fragment createFragment() {
                return UsbDebugFragment.newInstance();
            }
        });
        pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.debug_setup_tab_adb_install, getString(R.string.debug_setup_tab_adb_install)) {

            @Override
            public Fragment createFragment() {
                return DownloadFragment.newInstance();
            }
        });
        pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.debug_setup_tab_connect, getString(R.string.debug_setup_tab_connect)) {

            @Override
            public Fragment createFragment() {
                return ConnectFragment.newInstance();
            }
        });
        pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.debug_setup_tab_execute, getString(R.string.debug_setup_tab_execute)) {

            @Override
            public Fragment createFragment() {
                return ExecuteFragment.newInstance();
            }
        });

        viewPager = (ExtViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) { }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                updateNavigation(position);
            }
        });

        // The page change listener covers later moves; this call sets the button and paging state
        // for the starting page.
        updateNavigation(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            showPrevious();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stopping before super.onPause means the poller thread and battery receiver do not keep
        // running while the activity is paused.
        stopMonitor();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startMonitor();
    }

    /**
     * Stops any previous poller first so at most one is started per resume; ACTION_BATTERY_CHANGED
     * is a sticky broadcast, so the current plug state is delivered right after registering.
     */
    private void startMonitor() {
        synchronized (this) {
            stopMonitor();
            monitorRegistered = true;
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            monitor = new StatePoller();
            new Thread(monitor).start();
        }
    }

    /**
     * Calling it when nothing runs does nothing. The poller is only flagged to stop; its thread
     * exits after finishing its current pass and sleep, so it may still send one more broadcast.
     */
    private synchronized void stopMonitor() {
        if (monitorRegistered) {
            unregisterReceiver(batteryReceiver);
            monitorRegistered = false;
        }

        if (monitor != null) {
            monitor.stopped = true;
            monitor = null;
        }
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only USB counts: EXTRA_PLUGGED equal to BATTERY_PLUGGED_USB gives true, while AC,
            // wireless, unplugged or a missing extra (defaulting to -1) give false.
            boolean plugged = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB);

            // Only a change marks stateChanged, so battery updates that leave the plug state
            // alone, such as level changes, cause no ACTION_STATE broadcast.
            if (DebugSetupActivity.this.plugged != plugged) {
                DebugSetupActivity.this.plugged = plugged;
                stateChanged = true;
            }
        }
    };

    boolean isPlugged() {
        return plugged;
    }

    boolean isAppMode() {
        return appMode;
    }

    /**
     * The mode is set before broadcasting so receivers that call isAppMode see the new value; page
     * 1 is the first page after the start page.
     */
    void showAppSetup() {
        appMode = true;
        viewPager.setCurrentItem(1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppConstants.ACTION_MODE));
    }

    void showAdbSetup() {
        appMode = false;
        viewPager.setCurrentItem(1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppConstants.ACTION_MODE));
    }

    @Override
    public AppPreferences getPreferences() {
        return settings;
    }

    boolean isRootAvailable() {
        return rootAvailable;
    }

    boolean isRootGranted() {
        return rootGranted;
    }

    boolean isInteractPermitted() {
        return interactPermitted;
    }

    boolean isDumpPermitted() {
        return dumpPermitted;
    }

    boolean isUsagePermitted() {
        return usageStatsPermitted;
    }

    boolean isSetupComplete() {
        return setupComplete;
    }

    // Polls permission and ADB state every 500 ms and broadcasts changes.
    private class StatePoller implements Runnable {
        /**
         * Written by stopMonitor on the main thread and read by the loop on the poller thread.
         */
        private boolean stopped = false;

        @Override
        public void run() {
            while(!stopped) {
                // Each of the three permissions is checked by its string name, and counts only
                // when granted.
                boolean dumpPermitted = ActivityCompat.checkSelfPermission(DebugSetupActivity.this,
                        "android.permission.DUMP") == PackageManager.PERMISSION_GRANTED;

                boolean usageStatsPermitted = ActivityCompat.checkSelfPermission(DebugSetupActivity.this,
                        "android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED;

                boolean interactPermitted = ActivityCompat.checkSelfPermission(DebugSetupActivity.this,
                        "android.permission.INTERACT_ACROSS_USERS") == PackageManager.PERMISSION_GRANTED;

                // Compared with the stored rootGranted; a change is stored and announced with
                // ACTION_ROOT_STATE.
                boolean rootGranted = AdbSettings.isAdbEnabled(DebugSetupActivity.this);
                if (DebugSetupActivity.this.rootGranted != rootGranted) {
                    DebugSetupActivity.this.rootGranted = rootGranted;
                    LocalBroadcastManager.getInstance(DebugSetupActivity.this).sendBroadcast(new Intent(AppConstants.ACTION_ROOT_STATE));
                }

                // Forwards plug changes noticed by the battery receiver, so ACTION_STATE follows a
                // change by up to about 500 ms; LocalBroadcastManager hands delivery to receivers
                // on the main thread.
                if (stateChanged) {
                    stateChanged = false;
                    LocalBroadcastManager.getInstance(DebugSetupActivity.this).sendBroadcast(new Intent(AppConstants.ACTION_STATE));
                }

                // setupComplete is recomputed only when one of the three permission flags changes,
                // not on every pass.
                if (DebugSetupActivity.this.dumpPermitted != dumpPermitted
                        || DebugSetupActivity.this.usageStatsPermitted != usageStatsPermitted
                        || DebugSetupActivity.this.interactPermitted != interactPermitted) {
                    DebugSetupActivity.this.dumpPermitted = dumpPermitted;
                    DebugSetupActivity.this.usageStatsPermitted = usageStatsPermitted;
                    DebugSetupActivity.this.interactPermitted = interactPermitted;

                    // Example: all three granted and BatteryStats reporting 4 lines gives false, 5
                    // or more gives true, and an IOException also gives false.
                    boolean setupComplete = dumpPermitted && usageStatsPermitted && interactPermitted;
                    if (setupComplete) {
                        try {
                            BatteryStats batteryStats = BatteryStats.getInstance(DebugSetupActivity.this, 0);
                            setupComplete = batteryStats.lineCount >= 5;
                        } catch (IOException ioe) {
                            setupComplete = false;
                        }
                    }

                    DebugSetupActivity.this.setupComplete = setupComplete;

                    LocalBroadcastManager.getInstance(DebugSetupActivity.this).sendBroadcast(new Intent(AppConstants.ACTION_SETUP_STATE));
                }

                // An interrupt only cuts the current sleep short; the loop keeps running until
                // stopped is set.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    // Ignore.
                }
            }

            stopped = true;
        }
    }
}
