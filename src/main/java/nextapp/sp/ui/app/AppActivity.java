/*
 * Shows the detail screen for one package, either installed on the device or read from a stored
 * archive file, and serves that state to its fragments through the HostActivity getters. onCreate
 * reads the package name, user-app flag, requested version and target info from the launching
 * intent. reloadContent then resolves the PackageInfo, label and archive path, and rebuilds the
 * tab pager and the title. The options menu is shaped by the same state, so each reload
 * invalidates it. Archive creation and erasure finish this screen and relaunch it with a result
 * flag, which onCreate turns into a snackbar.
 */
package nextapp.sp.ui.app;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.License;
import nextapp.sp.PreferencesProvider;
import nextapp.sp.R;
import nextapp.sp.apps.AppData;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.ArchivePackage;
import nextapp.sp.history.UsageStatsReader;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.process.ProcessType;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.app2.ArchiveCreator;
import nextapp.sp.ui.app2.PackageDialogs;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.util.DeviceFeatures;
import nextapp.sp.util.LongRange;
import nextapp.sp.util.Util;

public class AppActivity extends android.support.v7.app.AppCompatActivity implements PreferencesProvider, HostActivity {
    /**
     * Built only for user apps in reloadContent; for system packages it stays null, which is why
     * the menu checks it before reading the enabled state.
     */
    private AppData appEntry;
    private ArchiveManager appManager;

    private boolean installed;
    private boolean userApp;
    /**
     * Null means the installed package is shown; non-null means an archive file is shown. This
     * choice decides which tabs and menu items appear.
     */
    private String archivePath;
    private String label;
    private String packageName;
    private LongRange targetInfo;
    private PackageInfo packageInfo;
    /**
     * Defaults to -1 when the intent omits it, and is passed on unchanged to relaunches and to the
     * kill dialog.
     */
    private int requestedVersion;
    private AppPreferences preferences;
    private PackageManager packageManager;
    private Resources resources;

    /**
     * Stays -1 until reloadContent fills it from the 30-day usage query for an installed user app.
     * It also stays -1 when that query returns null, and for archives and system packages.
     */
    private long storageSize = -1L;

    private ProcessKey processInfo;

    /**
     * Both the installed lookup and the archive parse use these flags, so services, permissions
     * and configurations are filled in for either source.
     */
    private static int getDefaultFlags() {
        if (DeviceFeatures.sdkVersion >= 24) {
            return getFlagsApi24();
        } else {
            return PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS;
        }
    }

    /**
     * Kept in a separate method so the API 24 constant is only reached when sdkVersion is at least
     * 24. On those versions disabled components are listed too.
     */
    @TargetApi(24)
    private static int getFlagsApi24() {
        return PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS
                | PackageManager.MATCH_DISABLED_COMPONENTS;
    }

    /**
     * Needs packageName, userApp, appManager and packageManager already set, and the layout
     * inflated, because it looks up views. It calls finish and returns early when the installed
     * package or the archive cannot be read, leaving the pager as it was.
     */
    private void reloadContent() {
        // Menu visibility depends on archivePath and appEntry, which are recomputed below, so the
        // menu has to be built again.
        invalidateOptionsMenu();
        Intent i = getIntent();

        // Read again from the intent on each call, so a refresh starts from the launch value
        // before the restore step can replace it.
        archivePath = i.getStringExtra(AppConstants.EXTRA_ARCHIVE_PATH);
        // Bit 0x1000 of the result flags selects the restore step below.
        boolean restoredFromBackup = (i.getIntExtra(AppConstants.EXTRA_RESULT_FLAGS, 0) & 0x1000) != 0;
        AppConstants.EventType requestedTab = AppConstants.EventType.fromName(i.getStringExtra(AppConstants.EXTRA_EVENT_TYPE));

        boolean usageData = License.getFeatureLevel(this, License.ProcessDataScope.APP_PROCESS_DATA).available;
        boolean accessibilityServiceRunning = AccessibilityMonitorService.isRunning();
        boolean usageStatsReader = License.canReadProcessStats(this);


        // When set, the newest stored archive of this package becomes archivePath, and installed
        // is set if the package is also on the device. If no versions are listed, archivePath
        // keeps its intent value.
        if (restoredFromBackup ) {
            List<ArchivePackage> versions = appManager.listVersions(packageName);
            if (versions.size() > 0) {
                // Use the latest version...
                int versionCode = Integer.MIN_VALUE;
                for (ArchivePackage pi : versions) {
                    // Because of >=, a tie goes to the later entry: for versions 3, 5, 5 the path
                    // of the second 5 is used. Starting from Integer.MIN_VALUE means the first
                    // entry is always taken.
                    if (pi.versionCode >= versionCode) {
                        versionCode = pi.versionCode;
                        archivePath = pi.path;
                    }
                }

                try {
                    packageManager.getPackageInfo(packageName, 0);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }

        // Lookup PackageInfo
        if (userApp) {
            // For an installed package that can no longer be found the activity closes, since
            // there is nothing to show.
            if (archivePath == null) {
                try {
                    packageInfo = packageManager.getPackageInfo(packageName, getDefaultFlags());
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    finish();
                    return;
                }

                UsageStatsReader usageStatsHelper = new UsageStatsReader(this);
                long now = System.currentTimeMillis();

                // The window covers the last 30 days: for a now of N ms it runs from N -
                // 2,592,000,000 to N.
                UsageStatsReader.AppUsage appUsage = usageStatsHelper.queryUsage(now - DateUtils.DAY_IN_MILLIS * 30, now);
                storageSize = appUsage == null ? -1L : appUsage.getLastUsed(packageName);
            } else {
                // Archive case: the PackageInfo comes from parsing the file, and a null result
                // ends the activity. The getPackageInfo call below only records whether the same
                // package is also installed.
                packageInfo = packageManager.getPackageArchiveInfo(archivePath, getDefaultFlags());
                if (packageInfo == null) {
                    finish();
                    return;
                }

                try {
                    packageManager.getPackageInfo(packageName, 0);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            appEntry = AppData.create(packageManager, packageInfo, archivePath);
            CharSequence l = appEntry.getLabel();

            // Detects when AppData fell back to the package name as the label.
            if (archivePath != null && Util.equalsNullSafe(packageName, l)) {
                // If there is no label available (for example, a truly uninstalled app), try
                // the label in the archive map.
                CharSequence archiveLabel = ArchiveManager.getArchiveLabel(this, packageName);
                if (archiveLabel != null) {
                    l = archiveLabel;
                }
            }

            // A null label stays null here.
            label = l == null ? null : l.toString();
        }

        // No PackageInfo lookup is done for system processes. The label is simply the package
        // name, and appEntry and packageInfo keep their earlier values, which are null on the
        // first load.
        if (!userApp) {
            label = packageName;
        }

        // The process type follows userApp, so fragments get either an app or a system process key
        // for the same package name.
        processInfo = new ProcessKey(userApp ? ProcessType.PROCESS_APP : ProcessType.PROCESS_SYSTEM, packageName);

        // Set activity title
        updateTitle();

        // Configure the fragments pager
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // The order in which tabs are added fixes the positions that positionForTabId returns
        // below. Info always comes first. Status follows for an installed view with usage data,
        // then History when any of the three data sources is available. Storage appears for
        // installed user apps, and Permissions and Services for user apps.
        pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.app_title_info, getString(R.string.app_title_info)) {
            @Override
            public android.support.v4.app.Fragment createFragment() {
                return AppDetailFragment.newInstance();
            }
        });
        if (archivePath == null) {
            if (usageData) {
                pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.app_title_status, getString(R.string.app_title_status)) {
                    @Override
                    public android.support.v4.app.Fragment createFragment() {
                        return ProcessStatusFragment.newInstance();
                    }
                });
            }
        }

        if (usageData || accessibilityServiceRunning || usageStatsReader) {
            pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.app_title_history, getString(R.string.app_title_history)) {
                @Override
                public android.support.v4.app.Fragment createFragment() {
                    return HistoryChartFragment.newInstance();
                }
            });
        }

        if (userApp) {
            if (archivePath == null) {
                pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.app_title_storage, getString(R.string.app_title_storage)) {
                    @Override
                    public android.support.v4.app.Fragment createFragment() {
                        return AppStorageFragment.newInstance();
                    }
                });
            }
        }

        if (userApp) {
            pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.app_title_permissions, getString(R.string.app_title_permissions)) {
                @Override
                public android.support.v4.app.Fragment createFragment() {
                    return PermissionsFragment.newInstance();
                }
            });
        }

        if (userApp) {
            pagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.app_title_services, getString(R.string.app_title_services)) {
                @Override
                public android.support.v4.app.Fragment createFragment() {
                    return AppServicesFragment.newInstance();
                }
            });
        }

        // Each reload sets a new adapter that replaces the previous one, so a refresh builds the
        // fragments again.
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The tab comes from the intent's event type. Event types not named in the switch leave
        // -1, and then no page change is made.
        if (requestedTab != null) {
            int tabPosition = -1;
            switch (requestedTab) {
                case INFO:
                    tabPosition = pagerAdapter.positionForTabId(R.string.app_title_info);
                    break;
                case STATUS:
                    tabPosition = pagerAdapter.positionForTabId(R.string.app_title_status);
                    break;
                case HISTORY:
                    tabPosition = pagerAdapter.positionForTabId(R.string.app_title_history);
                    break;
                case PERMISSIONS:
                    tabPosition = pagerAdapter.positionForTabId(R.string.app_title_permissions);
                    break;
                case SERVICES:
                    tabPosition = pagerAdapter.positionForTabId(R.string.app_title_services);
                    break;
            }
            if (tabPosition != -1) {
                viewPager.setCurrentItem(tabPosition);
            }
        }

        // Hides the spinner that showProgress reveals while an enable or disable change runs.
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    /**
     * On completion this screen finishes and is relaunched with the new file as its archive path
     * and result flag 1, which onCreate shows as the archive-success snackbar. A null file just
     * closes the screen.
     */
    private void startArchiveCreate() {
        ArchiveCreator archiveCreator = new ArchiveCreator(this);
        archiveCreator.create(appEntry, new ArchiveCreator.ArchiveCallback() {
            @Override
            public void onArchiveCreated(File file) {
                finish();
                if (file != null) {
                    AppLauncher.startAppActivityWithName(AppActivity.this, getAppPackageName(), file.getAbsolutePath(), getRequestedVersion(), isUserApp(),
                            AppConstants.EventType.INFO, getTargetInfo(), 1);
                }
            }
        });
    }

    /**
     * Does nothing without a PackageInfo. Otherwise it asks for confirmation, showing the label
     * and version, before anything is erased.
     */
    private void confirmArchiveErase() {
        if (packageInfo == null) return;

        new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle).
                setTitle(R.string.app_confirm_archive_erase_title).
                setMessage(resources.getString(R.string.app_confirm_archive_erase_message_format, getLabel(), packageInfo.versionName, packageInfo.versionCode)).
                setPositiveButton(R.string.app_confirm_archive_erase_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eraseArchive();
                    }
                }).
                setNegativeButton(R.string.generic_cancel, null).
                show();
    }

    /**
     * The erase runs on a background thread and the result is handled on the main thread. On
     * success the screen finishes and the installed view is relaunched with flag 2 for the erase
     * snackbar. On failure an alert is shown and the screen stays open.
     */
    private void eraseArchive() {
        if (packageInfo == null) {
            return;
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return appManager.eraseArchiveVersion(packageName, packageInfo.versionCode);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    finish();
                    AppLauncher.startAppActivity(AppActivity.this, getAppPackageName(), getRequestedVersion(), isUserApp(), AppConstants.EventType.INFO, getTargetInfo(), 2);
                } else {
                    new android.support.v7.app.AlertDialog.Builder(AppActivity.this, R.style.AlertDialogStyle).
                            setMessage(resources.getString(R.string.app_alert_archive_erase_error_format, getLabel(), packageInfo.versionCode)).
                            setPositiveButton(R.string.generic_ok, null).
                            show();
                }
            }
        }.execute((Void) null);
    }

    /**
     * Reachable only from the archive view, because the menu hides this action when archivePath is
     * null.
     */
    private void installArchive() {
        appManager.installApk(new File(archivePath));
    }

    private void toggleEnabledState() {
        // Asks for the opposite of the current enabled state. Success and error both reload, so
        // the title, tabs and menu follow the device's actual state; cancel leaves the screen
        // unchanged.
        PackageDialogs.confirmEnableChange(this, appEntry, !appEntry.isEnabled(), new PackageDialogs.Callback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onError(Exception error) {
                reloadContent();

                Snackbar.make(findViewById(R.id.main_content), R.string.app_enabled_state_fail_message, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                reloadContent();
            }

            @Override
            public void onCancel2() {
            }
        });
    }

    private void openApp() {
        AppLauncher.launchApp(this, packageName);
    }

    private void endProcess() {
        ProcessActions.stopProcess(this, packageName, findViewById(R.id.main_content));
    }

    private void forceStopKill() {
        ProcessActions.showKillDialog(this, packageName, requestedVersion, userApp, findViewById(R.id.main_content));
    }

    private void updateTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        SpannableStringBuilder titleBuilder = new SpannableStringBuilder();

        // In the archive view the title reads as an accent-colored prefix, then a grey ": "
        // separator, then the label.
        if (archivePath != null) {

            SpannableString titlePrefix = new SpannableString(resources.getString(R.string.app_title_prefix_archived));
            int titleColor = resources.getColor(R.color.colorAccentAppTitlePrefix);
            titlePrefix.setSpan(new ForegroundColorSpan(titleColor), 0, titlePrefix.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            titleBuilder.append(titlePrefix);

            SpannableString prefixDelimiter = new SpannableString(": ");
            int titlePrefixDelimiterColor = 0xff7f7f7f;
            prefixDelimiter.setSpan(new ForegroundColorSpan(titlePrefixDelimiterColor), 0, prefixDelimiter.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            titleBuilder.append(prefixDelimiter);
        }

        SpannableString title = new SpannableString(label);
        int titleColor = resources.getColor(R.color.colorTitle);
        title.setSpan(new ForegroundColorSpan(titleColor), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        titleBuilder.append(title);

        // Spans in the toolbar title are only used on API 19 and later.
        toolbar.setTitle(DeviceFeatures.sdkVersion < 19 ? titleBuilder.toString() : titleBuilder);

        // The toolbar is set again so the action bar shows the rebuilt title.
        setSupportActionBar(toolbar);
    }

    @Override
    public String getAppPackageName() {
        return packageName;
    }

    @Override
    public boolean isUserApp() {
        return userApp;
    }

    @Override
    public ProcessKey getProcessKey() {
        return processInfo;
    }

    /**
     * Returns -1 when no value was obtained.
     */
    @Override
    public long getStorageSize() {
        return storageSize;
    }

    @Override
    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    @Override
    public AppData getAppEntry() {
        return appEntry;
    }

    @Override
    public String getArchivePath() {
        return archivePath;
    }

    @Override
    public LongRange getTargetInfo() {
        return targetInfo;
    }

    /**
     * The intent fields and helpers must be set before reloadContent, which reads all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        preferences = AppPreferences.from(this);

        resources = getResources();
        appManager = new ArchiveManager(this);
        packageManager = getPackageManager();

        // Not checked for null; it is handed through unchanged to the fragments and to relaunches.
        targetInfo = startIntent.getParcelableExtra(AppConstants.EXTRA_TARGET_INFO);
        packageName = startIntent.getStringExtra(AppConstants.EXTRA_PACKAGE_NAME);
        userApp = startIntent.getBooleanExtra(AppConstants.EXTRA_USER_APP, false);
        requestedVersion = startIntent.getIntExtra(AppConstants.EXTRA_REQUESTED_VERSION, -1);

        setContentView(R.layout.activity_app);

        // Set up the action bar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // reloadContent may call finish, but the snackbar code below still runs afterwards.
        reloadContent();

        // At most one snackbar is shown, checked in the order 1, 2, 4. Flag 1 comes from archive
        // creation and flag 2 from erasure, so a value of 3 shows only the archive message.
        int extendedFlags = startIntent.getIntExtra(AppConstants.EXTRA_RESULT_FLAGS, 0);
        if ((extendedFlags & 1) != 0) {
            Snackbar.make(findViewById(R.id.main_content), resources.getString(R.string.app_alert_archive_success_format, getLabel()), Snackbar.LENGTH_LONG).show();
        } else if ((extendedFlags & 2) != 0) {
            Snackbar.make(findViewById(R.id.main_content), resources.getString(R.string.app_alert_archive_erase_success_format, getLabel()), Snackbar.LENGTH_LONG).show();
        } else if ((extendedFlags & 4) != 0) {
            Snackbar.make(findViewById(R.id.main_content), R.string.app_services_edit_message_changes_applied, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Items are hidden in layers, and an item stays visible only if no rule hides it. For example,
     * the enable toggle needs root, a user app and the installed view. Its title switches between
     * Disable and Enable from appEntry.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app, menu);

        if (!preferences.isRootEnabled()) {
            menu.findItem(R.id.action_force_stop_kill).setVisible(false);
            menu.findItem(R.id.action_enabled_state).setVisible(false);
        }

        if (!userApp) {
            menu.findItem(R.id.action_play_store).setVisible(false);
            menu.findItem(R.id.action_end_process).setVisible(false);
            menu.findItem(R.id.action_control_panel).setVisible(false);
            menu.findItem(R.id.action_enabled_state).setVisible(false);
            menu.findItem(R.id.action_uninstall).setVisible(false);
            menu.findItem(R.id.action_archive_create).setVisible(false);
        }

        // The archive view hides actions that need an installed, running package; the installed
        // view hides the archive install and erase actions.
        if (archivePath == null) {
            menu.findItem(R.id.action_archive_install).setVisible(false);
            menu.findItem(R.id.action_archive_erase).setVisible(false);
        } else {
            menu.findItem(R.id.action_force_stop_kill).setVisible(false);
            menu.findItem(R.id.action_end_process).setVisible(false);
            menu.findItem(R.id.action_archive_create).setVisible(false);
            menu.findItem(R.id.action_enabled_state).setVisible(false);
            menu.findItem(R.id.action_uninstall).setVisible(false);
            menu.findItem(R.id.action_open).setVisible(false);
        }

        if (appEntry != null) {
            menu.findItem(R.id.action_enabled_state).setTitle(appEntry.isEnabled() ? R.string.action_disable : R.string.action_enable);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true; any other id goes to the superclass. Refresh runs
        // reloadContent again without rereading onCreate's intent fields.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_force_stop_kill:
                forceStopKill();
                return true;
            case R.id.action_play_store:
                ProcessActions.openMarketPage(this, packageName);
                return true;
            case R.id.action_end_process:
                endProcess();
                return true;
            case R.id.action_open:
                openApp();
                return true;
            case R.id.action_archive_create:
                startArchiveCreate();
                return true;
            case R.id.action_archive_erase:
                confirmArchiveErase();
                return true;
            case R.id.action_archive_install:
                installArchive();
                return true;
            case R.id.action_control_panel:
                ProcessActions.openAppDetails(this, packageName);
                return true;
            case R.id.action_uninstall:
                ProcessActions.uninstallPackage(this, packageName);
                return true;
            case R.id.action_enabled_state:
                toggleEnabledState();
                return true;
            case R.id.action_refresh:
                reloadContent();
                return true;
            // Up simply finishes this screen rather than navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public AppPreferences getPreferences() {
        return preferences;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getRequestedVersion() {
        return requestedVersion;
    }

    @Override
    public boolean isInstalled() {
        return installed;
    }
}
