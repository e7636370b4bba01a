/*
 * Main screen that shows one content fragment at a time, chosen from the navigation drawer, from
 * local broadcasts or by the back key. Each show method checks the matching drawer item, swaps the
 * fragment in through showFragment, which also resets the tab strip, and then rebuilds the toolbar
 * title through updateTitle. currentFragment records what is on screen and is read by the back
 * handling and by updateTabs, which a fragment calls once its pager exists. The resumed flag, set
 * between onResume and onPause, stops refreshes that would otherwise rebuild the overview while
 * the activity is in the background. Both receivers and the billing manager are created in
 * onCreate and released in onDestroy.
 */
package nextapp.sp.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.BillingManager;
import nextapp.sp.License;
import nextapp.sp.PreferencesProvider;
import nextapp.sp.R;
import nextapp.sp.monitor.MonitorService;
import nextapp.sp.ui.actions.PermissionHelper;
import nextapp.sp.ui.ad.AdManager;
import nextapp.sp.ui.analysis.AnalysisTabsFragment;
import nextapp.sp.ui.apps.AppsPagerFragment;
import nextapp.sp.ui.device.DeviceTabsFragment;
import nextapp.sp.ui.history.HistoryPagerFragment;
import nextapp.sp.ui.internal.UpgradeActivity;
import nextapp.sp.ui.live.LivePagerFragment;
import nextapp.sp.ui.overview.OverviewFragment;
import nextapp.sp.ui.pref.SettingsActivity;
import nextapp.sp.ui.history2.UserHistoryPagerFragment;
import nextapp.sp.ui.view.MainDrawerHeader;

public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PreferencesProvider {

    /**
     * Request codes matched in onRequestPermissionsResult; only the storage code is requested
     * inside this class, and the other two results are only turned into local broadcasts.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1001;
    private static final int REQUEST_CODE_READ_PHONE_STATE = 1002;
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 1003;

    private LocalBroadcastManager broadcastManager;
    /**
     * True when the layout has no drawer, which also switches updateTitle to its shorter form.
     */
    private boolean drawerless;
    private DrawerLayout drawerLayout;
    private BillingManager billing;
    private NavigationView navigationView;
    private MainDrawerHeader drawerHeader;
    private AppPreferences component;
    /**
     * True only between onResume and onPause; refresh requests arriving outside that window are
     * dropped.
     */
    private boolean resumed;
    private Handler handler;
    /**
     * Set before the fragment transaction commits, so it can point at a fragment whose view does
     * not exist yet; it stays null until onCreate calls showOverview.
     */
    private BaseContentFragment currentFragment;
    private Toolbar toolbar;
    /**
     * The drawer layout when there is one, otherwise the app frame; used as the Snackbar anchor.
     */
    private View contentView;

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Settings and upgrade open separate activities and leave the current fragment in place;
        // any other item swaps the content, and unknown ids only close the drawer.
        switch (menuItem.getItemId()) {
            case R.id.nav_analysis:
                showAnalysis();
                break;
            case R.id.nav_apps:
                showApps();
                break;
            case R.id.nav_device:
                showDevice();
                break;
            case R.id.nav_history:
                showHistory();
                break;
            case R.id.nav_live:
                showLive();
                break;
            case R.id.nav_overview:
                showOverview(false);
                break;
            case R.id.nav_settings:
                openSettings();
                break;
            case R.id.nav_upgrade:
                openUpgrade();
                break;
            case R.id.nav_user_history:
                showUserHistory();
                break;
            default:
                break;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        // Returning true keeps the tapped item marked as selected.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the first chance at every result; if it consumes one, the superclass never
        // sees it.
        if (billing.handleActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
                return;
            }
        }

        // Order matters: an open drawer closes first, then the fragment may consume back;
        // otherwise any section returns to the overview, and only from the overview does back
        // leave the activity.
        if (!currentFragment.handlesBack()) {
            if (currentFragment instanceof OverviewFragment) {
                super.onBackPressed();
            } else {
                showOverview(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        billing = new BillingManager(this);

        handler = new Handler();

        IntentFilter navigationFilter = new IntentFilter();
        navigationFilter.addAction(AppConstants.ACTION_OVERVIEW_REFRESH);
        navigationFilter.addAction(AppConstants.ACTION_UPGRADE_PURCHASE);
        navigationFilter.addAction(AppConstants.ACTION_UPGRADE_COMPLETE);
        // One receiver handles refresh and upgrade actions, the other handles navigation targets;
        // both are unregistered in onDestroy.
        broadcastManager.registerReceiver(navigationReceiver, navigationFilter);

        broadcastManager.registerReceiver(extraReceiver, new IntentFilter(AppConstants.ACTION_NAVIGATE));

        AdManager.initConsent(this);

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Layouts without the drawer are detected by the missing view rather than by
        // configuration.
        if (drawerLayout == null) {
            // Layout without a navigation drawer.
            drawerless = true;
            contentView = findViewById(R.id.app_frame);
        } else {
            drawerless = false;
            contentView = drawerLayout;
            // The toggle drives the toolbar's drawer icon, while drawerListener animates the
            // drawer header as it slides.
            android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerLayout.addDrawerListener(drawerListener);
            drawerToggle.syncState();
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_overview);

        // A valid license hides the upgrade entry; ACTION_UPGRADE_COMPLETE removes it later if the
        // purchase happens during this session.
        if (License.getLicenseStatus(this).valid) {
            navigationView.getMenu().removeItem(R.id.nav_upgrade);
        }

        // This runs on every creation, so a recreated activity also returns to the overview.
        showOverview(true);

        requestStoragePermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(navigationReceiver);
        broadcastManager.unregisterReceiver(extraReceiver);
        billing.dispose();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_READ_PHONE_STATE:
                if (PermissionHelper.isPermissionGranted(Manifest.permission.READ_PHONE_STATE, permissions, grantResults)) {
                    broadcastManager.sendBroadcast(new Intent(AppConstants.ACTION_PHONE_STATE_PERMISSION_GRANTED));
                }
                break;
            case REQUEST_CODE_ACCESS_FINE_LOCATION:
                if (PermissionHelper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    broadcastManager.sendBroadcast(new Intent(AppConstants.ACTION_LOCATION_PERMISSION_GRANTED));
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                // The result arrives without regard to grant or denial, and the refresh is posted
                // to run later on the main thread, by which point the activity may have resumed;
                // if it has not, the overview is left as it is.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.this.resumed) {
                            showOverview(false);
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The monitor configuration is reapplied on every return to the foreground, before
        // refreshes are allowed again.
        MonitorService.applyConfiguration(this);
        resumed = true;
    }

    private void requestStoragePermission() {
        // The prompt is only shown while the permission is missing; its result comes back under
        // REQUEST_CODE_WRITE_EXTERNAL_STORAGE.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    void openUpgrade() {
        Intent intent = new Intent(this, UpgradeActivity.class);
        startActivity(intent);
    }

    @Override
    public AppPreferences getPreferences() {
        // Built on first use and reused afterwards.
        if (component == null) {
            component = AppPreferences.from(this);
        }
        return component;
    }

    public void showAnalysis() {
        navigationView.setCheckedItem(R.id.nav_analysis);
        showFragment(AnalysisTabsFragment.newInstance());
        updateTitle(R.string.action_analysis);
    }

    public void showApps() {
        navigationView.setCheckedItem(R.id.nav_apps);
        showFragment(AppsPagerFragment.newInstance());
        updateTitle(R.string.action_apps);
    }

    public void showDevice() {
        navigationView.setCheckedItem(R.id.nav_device);
        showFragment(DeviceTabsFragment.newInstance());
        updateTitle(R.string.action_device_information);
    }

    public void showHistory() {
        navigationView.setCheckedItem(R.id.nav_history);
        showFragment(HistoryPagerFragment.newInstance());
        updateTitle(R.string.action_history);
    }

    public void showLive() {
        navigationView.setCheckedItem(R.id.nav_live);
        showFragment(LivePagerFragment.newInstance());
        updateTitle(R.string.action_live);
    }

    /**
     * Shares the live drawer item and title with showLive but builds the live pager opened on its
     * status page.
     */
    public void showLiveAlternate() {
        navigationView.setCheckedItem(R.id.nav_live);
        showFragment(LivePagerFragment.newInstanceOnStatusPage());
        updateTitle(R.string.action_live);
    }

    public void showOverview(final boolean animate) {
        navigationView.setCheckedItem(R.id.nav_overview);
        showFragment(OverviewFragment.newInstance(animate));
        // Zero means no section name, which updateTitle renders as the plain overview title.
        updateTitle(0);
    }

    public void showUserHistory() {
        navigationView.setCheckedItem(R.id.nav_user_history);
        showFragment(UserHistoryPagerFragment.newInstance());
        updateTitle(R.string.action_user_history);
    }

    public void updateTabs() {
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // A fragment without a pager returns null, which detaches the tabs; the strip is visible
        // only when a pager exists and the fragment allows tabs, otherwise it is GONE.
        ViewPager viewPager = currentFragment.getViewPager();
        tabs.setupWithViewPager(viewPager);
        int visibility = currentFragment.shouldShowTabs() && viewPager != null ? View.VISIBLE : View.GONE;
        tabs.setVisibility(visibility);
    }

    /**
     * The commit is asynchronous, so the new fragment's views are not ready on return; the tabs
     * are detached and hidden here and stay hidden until the fragment calls updateTabs.
     */
    private void showFragment(BaseContentFragment fragment) {
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(null);
        tabs.setVisibility(View.GONE);
    }

    private void showUpgradeWelcome() {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle).setTitle(R.string.upgrade_welcome_dialog_title).setMessage(R.string.upgrade_welcome_dialog_message).setPositiveButton(R.string.generic_ok, null).show();
    }

    /**
     * Purchase failures never reach the caller: a billing setup failure and an
     * IllegalStateException from launching the purchase both end in the same long Snackbar, and
     * only the exception is logged.
     */
    private void startUpgradePurchase() {
        try {
            if (billing.isStartupFailed()) {
                Snackbar.make(contentView, R.string.upgrade_iab_fail, Snackbar.LENGTH_LONG).show();
            } else {
                billing.launchPurchase();
            }
        } catch (IllegalStateException e) {
            Snackbar.make(contentView, R.string.upgrade_iab_fail, Snackbar.LENGTH_LONG).show();
            Log.w(AppConstants.LOG_TAG, "Plus purchase request failed.", e);
        }
    }

    /**
     * With a drawer, the title is the app name, and for a nonzero purpose it adds an opaque grey "
     * / " divider and the section name in the bright accent color; zero gives the app name alone.
     * Without a drawer, only the section name appears in accent color, with zero replaced by the
     * overview title.
     */
    private void updateTitle(int purpose) {
        SpannableStringBuilder sb;
        if (drawerless) {
            String purposeString = getString(purpose == 0 ? R.string.overview_title : purpose);
            sb = new SpannableStringBuilder(purposeString);
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccentBright)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String appName = getString(R.string.app_name);
            sb = new SpannableStringBuilder(appName);

            if (purpose != 0) {
                SpannableString divider = new SpannableString(" / ");
                divider.setSpan(new ForegroundColorSpan(0xFF7F7F7F), 0, divider.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(divider);

                String purposeString = getString(purpose);
                SpannableString ss = new SpannableString(purposeString);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccentBright)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(ss);
            }
        }

        toolbar.setTitle(sb);
    }

    private final BroadcastReceiver navigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the refresh action checks resumed; an upgrade completion rebuilds the overview
            // with animation, shows the welcome dialog and removes the upgrade entry even when the
            // activity is in the background.
            if (AppConstants.ACTION_UPGRADE_PURCHASE.equals(intent.getAction())) {
                startUpgradePurchase();
            } else if (AppConstants.ACTION_OVERVIEW_REFRESH.equals(intent.getAction())) {
                if (!resumed) return;
                showOverview(false);
            } else if (AppConstants.ACTION_UPGRADE_COMPLETE.equals(intent.getAction())) {
                showOverview(true);
                showUpgradeWelcome();
                navigationView.getMenu().removeItem(R.id.nav_upgrade);
            }
        }
    };

    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // The header is looked up on the first slide and cached; if it is not found yet, the
            // lookup is tried again on the next slide.
            if (drawerHeader == null) {
                drawerHeader = (MainDrawerHeader) navigationView.findViewById(R.id.main_header);
            }

            if (drawerHeader != null) {
                // slideOffset runs from 0 when closed to 1 when fully open, and the header
                // animation follows it.
                drawerHeader.setAnimationState(slideOffset);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }
    };

    private final BroadcastReceiver extraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "overview" and "userHistory" targets are acted on; a missing or other
            // target is ignored.
            String target = intent.getStringExtra(AppConstants.EXTRA_NAVIGATION_TARGET);
            if ("overview".equals(target)) {
                showOverview(false);
            } else if ("userHistory".equals(target)) {
                showUserHistory();
            }
        }
    };

}
