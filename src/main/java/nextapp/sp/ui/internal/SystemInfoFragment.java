package nextapp.sp.ui.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.License;
import nextapp.sp.R;
import nextapp.sp.hardware.PlatformInfo;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.history.RecordException;
import nextapp.sp.history.UsageAccess;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.monitor.MonitorService;
import nextapp.sp.ui.actions.FileDigest;
import nextapp.sp.ui.actions.ToastHelper;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.PaddedInfoTable;
import nextapp.sp.ui.widget.WidgetRegistry;
import nextapp.sp.util.DeviceFeatures;
import nextapp.sp.util.FormatUtils;

public class SystemInfoFragment
        extends LoadingFragment {

    /**
     * The fields from here down to the memory figures are filled by loadData. Any field that a
     * failed lookup skips keeps its earlier value, which is null or zero on the first load.
     */
    private String edition;
    private String md5;
    private String versionName;
    private int versionCode;
    private String cpuArchitecture;
    private CharSequence installTime;

    private boolean rootMode;
    private boolean monitorEnabled;
    private boolean monitorActive;

    /**
     * Counts are stored as locale-formatted strings; for example, 12345 becomes "12,345" in an
     * English locale.
     */
    private String historyRecords;
    private CharSequence historyStart;
    private CharSequence historyEnd;
    private String processRecords;
    private String powerRecords;
    private String foregroundRecords;
    private CharSequence serviceStart;

    private long totalMemory;
    private long usedMemory;
    private long maxMemory;

    /**
     * Counts icon taps for this fragment instance and is never reset, so taps add up across
     * rebuilds of the content.
     */
    private int tapCount = 0;

    /**
     * Holds only the names that were granted when checked; buildContent looks them up by the same
     * strings.
     */
    private final Set<String> grantedPermissions = new HashSet<>();
    private boolean enhancedStatistics;
    private boolean accessibilityEnabled;
    private boolean usageAccessEnabled;

    /**
     * Returns a new instance; nothing is loaded here.
     */
    public static SystemInfoFragment scheduleContentRefresh() {
        return new SystemInfoFragment();
    }

    /**
     * Asks the package manager whether this app's own package holds the permission, and adds the
     * name to the set only when it is granted.
     */
    private void recordGrantedPermission(Context context, String permName) {
        if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permName, context.getPackageName())) {
            grantedPermissions.add(permName);
        }
    }

    @Override
    public void loadData() {
        Activity activity = getActivity();
        // With no attached activity nothing is loaded. The error is logged with a fresh exception
        // so the stack trace shows the caller.
        if (activity == null) {
            Log.e(AppConstants.LOG_TAG, "No activity.", new RuntimeException());
            return;
        }
        Resources res = getResources();
        AppPreferences prefs = AppPreferences.from(activity);

        Runtime runtime = Runtime.getRuntime();
        totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        maxMemory = runtime.maxMemory();
        // Heap in use is total minus free, clamped at zero: a 16 MB heap with 4 MB free gives 12
        // MB.
        usedMemory = Math.max(0, totalMemory - freeMemory);

        // A licensed copy shows the plus-edition text followed by the license source in brackets;
        // any other copy shows the free-edition text.
        edition = License.isLicensed(getContext()) ?
                res.getString(R.string.about_edition_plus) + " [" + License.getLicenseSource() + "]" : res.getString(R.string.about_edition_free);
        cpuArchitecture = PlatformInfo.describeArchitecture();

        recordGrantedPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        recordGrantedPermission(activity, "android.permission.ACCESS_FINE_LOCATION");
        recordGrantedPermission(activity, "android.permission.READ_PHONE_STATE");
        enhancedStatistics = License.hasElevatedPermissions(activity);
        accessibilityEnabled = AccessibilityMonitorService.isRunning();
        // Usage access is only checked on API 21 and up. Below that the flag stays false, and
        // buildContent hides its row using the same test.
        if(DeviceFeatures.sdkVersion >= 21) {
            usageAccessEnabled = UsageAccess.hasUsageAccess(activity);
        }

        PackageInfo info;
        try {
            // If the package lookup fails, the version, install time and digest keep their earlier
            // values.
            info = getActivity().getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;

            if (info.applicationInfo.publicSourceDir != null) {
                File f = new File(info.applicationInfo.sourceDir);
                installTime = FormatUtils.formatDateTime(activity, f.lastModified());
                // The MD5 digest is computed only when the file exists; the install time is the
                // file's last-modified time, formatted as a date and time.
                if (f.exists()) {
                    md5 = FileDigest.computeDigestHex("MD5", f, true);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        rootMode = prefs.isRootEnabled();
        monitorEnabled = prefs.isMonitorEnabled();
        monitorActive = MonitorService.isRunning();

        HistoryStore historyStore = new HistoryStore(activity);
        try {
            // If any range query throws, the remaining assignments in this block are skipped, and
            // those fields keep their previous values.
            HistoryStore.HistorySpan span = historyStore.getMasterRange();

            long serviceStartTime = MonitorService.getStartTime();
            // A service start time of 0 is shown as "--"; otherwise it becomes a relative time,
            // like the history start and end below.
            serviceStart = serviceStartTime == 0 ? "--" : FormatUtils.formatRelativeTime(activity, serviceStartTime, true);
            historyRecords = NumberFormat.getInstance().format(span.count);
            historyStart = FormatUtils.formatRelativeTime(activity, span.start, true);
            historyEnd = FormatUtils.formatRelativeTime(activity, span.end, true);

            span = historyStore.getProcessRange();
            processRecords = NumberFormat.getInstance().format(span.count);
            span = historyStore.getPowerRange();
            powerRecords = NumberFormat.getInstance().format(span.count);
            span = historyStore.getForegroundRange();
            foregroundRecords = NumberFormat.getInstance().format(span.count);
        } catch (RecordException e) {
            // Ignore.
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void buildContent() {
        final Context context = getContext();
        CardListView cardListView = getContentView();
        // Content is rebuilt on each call, starting from an emptied list.
        cardListView.clear();

        // Package info.
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.mipmap.ic_launcher);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once diagnostics are on, taps are ignored, so the toast below cannot repeat on
                // later taps.
                if(getDataCache().isDiagnostics()) {
                    return;
                }

                // Repeated taps on the icon enable the diagnostic tab.
                tapCount++;
                // The test is strictly greater than ten, so the eleventh tap is the one that
                // enables diagnostics.
                if(tapCount > 10) {
                    getDataCache().setDiagnostics(true);
                    ToastHelper.showToast(context, R.string.about_diagnostic_enabled);
                }

            }
        });
        cardListView.addViewItem(iv);

        cardListView.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(context);
                table.addRow(R.string.about_prompt_product, R.string.about_value_product);
                table.addRow(R.string.about_prompt_edition, edition);
                table.addRow(R.string.about_prompt_version, versionName);
                table.addRow(R.string.about_prompt_version_id, String.valueOf(versionCode));
                table.addRow(R.string.about_prompt_cpu_architecture, cpuArchitecture);
                table.addRow(R.string.about_prompt_md5, md5);
                table.addRow(R.string.about_prompt_install_time, installTime);
                cardView.addView(table);
            }
        });

        // Configuration.
        cardListView.addTextResource(R.string.about_heading_configuration);
        cardListView.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(context);
                // Booleans are shown as yes or no string resources.
                table.addRow(R.string.about_prompt_root_mode, rootMode ? R.string.generic_yes : R.string.generic_no);
                table.addRow(R.string.about_prompt_monitor_enabled, monitorEnabled ? R.string.generic_yes : R.string.generic_no);
                table.addRow(R.string.about_prompt_monitor_active, monitorActive ? R.string.generic_yes : R.string.generic_no);
                cardView.addView(table);
            }
        });

        //Permissions.
        cardListView.addTextResource(R.string.about_heading_permissions);
        cardListView.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(context);
                // Each row looks up the exact permission string that loadData checked. Changing
                // one name without the other makes that row always read no.
                table.addRow(R.string.about_prompt_permission_storage,
                        grantedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE") ? R.string.generic_yes : R.string.generic_no);
                table.addRow(R.string.about_prompt_permission_location,
                        grantedPermissions.contains("android.permission.ACCESS_FINE_LOCATION") ? R.string.generic_yes : R.string.generic_no);
                table.addRow(R.string.about_prompt_permission_telephony,
                        grantedPermissions.contains("android.permission.READ_PHONE_STATE") ? R.string.generic_yes : R.string.generic_no);
                table.addRow(R.string.about_prompt_permission_enhanced_statistics,
                        enhancedStatistics ? R.string.generic_yes : R.string.generic_no);
                if(DeviceFeatures.sdkVersion >= 21) {
                    table.addRow(R.string.about_prompt_permission_usage,
                            usageAccessEnabled ? R.string.generic_yes : R.string.generic_no);
                }
                table.addRow(R.string.about_prompt_permission_accessibility,
                        accessibilityEnabled ? R.string.generic_yes : R.string.generic_no);

                cardView.addView(table);
            }
        });

        // History.
        cardListView.addTextResource(R.string.about_heading_data);
        cardListView.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(context);
                table.addRow(R.string.about_prompt_history_records, historyRecords);
                table.addRow(R.string.about_prompt_process_records, processRecords);
                table.addRow(R.string.about_prompt_power_records, powerRecords);
                table.addRow(R.string.about_prompt_foreground_records, foregroundRecords);
                table.addRow(R.string.about_prompt_history_start, historyStart);
                table.addRow(R.string.about_prompt_history_end, historyEnd);
                table.addRow(R.string.about_prompt_service_start, serviceStart);
                cardView.addView(table);
            }
        });

        cardListView.addTextResource(R.string.about_heading_resources);
        cardListView.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(context);

                // Byte counts from loadData, formatted with size units.
                table.addRow(R.string.about_resources_memory_heap_used, FormatUtils.formatSizeUnits(usedMemory, false));
                table.addRow(R.string.about_resources_memory_heap_size, FormatUtils.formatSizeUnits(totalMemory, false));
                table.addRow(R.string.about_resources_memory_heap_max, FormatUtils.formatSizeUnits(maxMemory, false));

                Button b = new Button(context, null, R.attr.borderlessButtonStyle);
                b.setText(R.string.about_resources_memory_compact);
                // Runs on a new thread so the click handler returns at once. System.gc() only
                // requests a collection, and startLoading from the base class follows on the same
                // thread.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                System.gc();
                                startLoading();
                            }
                        }).start();
                    }
                });
                table.addFullRow(b);
                cardView.addView(table);
            }
        });

        cardListView.addTextResource(R.string.about_heading_widgets);
        cardListView.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(context);

                // Counts are fetched when the card renders, not in loadData. Each entry becomes
                // one "name: count" row, and an empty map leaves the table without rows.
                Map<String,Integer> widgetCounts = WidgetRegistry.getWidgetCounts(context);
                for(String key : widgetCounts.keySet()) {
                    table.addTextRow(key + ": " + widgetCounts.get(key));
                }

                cardView.addView(table);
            }
        });


        TextView copyright = new TextView(context);
        copyright.setText("Copyright 2010-2018 Example Works Ltd.");
        cardListView.addViewItem(copyright);
        // Called last, so the list picks up every item added above.
        cardListView.updateAdapter();
    }
}
