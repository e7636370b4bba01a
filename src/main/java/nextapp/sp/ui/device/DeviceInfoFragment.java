/*
 * Shows device, processor, OS, VM, display and time facts as cards of label/value tables.
 * loadData() runs on the loading thread and fills fields, and buildContent() then adds six cards
 * whose renderers read those fields. Between onResume and onPause, a ClockUpdater thread samples
 * CPU load once a second and posts updateClock(). That method writes into the date, time and
 * load-average TextViews the renderers created. The running2 flag, set in onResume and cleared in
 * onPause, is what stops that thread.
 */
package nextapp.sp.ui.device;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.hardware.AdbSettings;
import nextapp.sp.hardware.CpuFrequencyMonitor;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.hardware.CpuLoad;
import nextapp.sp.hardware.JavaVersion;
import nextapp.sp.hardware.KernelInfo;
import nextapp.sp.hardware.PlatformInfo;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.CardListView.CardRenderer;
import nextapp.sp.ui.view.PaddedInfoTable;
import nextapp.sp.util.FormatUtils;

public class DeviceInfoFragment extends LoadingFragment {
    /**
     * Fields up to timeZoneName are written by loadData() on the loading thread and read later by
     * the card renderers.
     */
    private DisplayMetrics displayMetrics;
    private int orientation;
    private String kernelVersion;
    private long uptimeMillis;
    private long bootTimeMillis;
    private String locale;
    private long maxMemory;
    private Map<String,String> cpuInfo;
    private boolean clockMonitoringFull;
    private boolean clockMonitoringPartial;
    private boolean cpuUsageMonitoringAvailable;
    private String architecture;
    private String timeZoneName;
    
    /**
     * Created inside card renderers; updateClock() skips each one while it is still null.
     */
    private TextView loadAverageView;
    private TextView dateView;
    private TextView timeView;
    /**
     * Created in onCreate on the UI thread; the clock thread posts updateClock() through it.
     */
    private Handler handler2;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Shared between the UI thread and ClockUpdater; the loop exits at its next check after this
     * is false.
     */
    private boolean running2;
    
    public static DeviceInfoFragment newInstance() {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        return fragment;
    }

    /**
     * Polls every 20 ms while resumed; once per second samples the CPU load
     * and refreshes the clock and load average views on the UI thread.
     */
    private class ClockUpdater implements Runnable {
        /**
         * Starting at 0 makes the first pass fire at once, because the current epoch second is
         * never 0.
         */
        long lastSecond = 0;
        
        @Override
        public void run() {
            while (running2) {
                // Integer division gives whole seconds, e.g. 12,345 ms and 12,999 ms both give 12,
                // so the work below runs once per second change.
                long second = System.currentTimeMillis() / 1000L;
                if (second != lastSecond) {
                    lastSecond = second;
                    CpuLoad.sample();
                    
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            updateClock();
                        }});
                }

                // An interrupt is only printed; the loop goes on until running2 is false.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void updateClock() {
        // dateView is assigned just before timeView in the same renderer, so a non-null timeView
        // means dateView is set too.
        if (timeView != null) {
            long millis = System.currentTimeMillis();
            Date date = new Date(millis);
            dateView.setText(dateFormat.format(date));
            timeView.setText(timeFormat.format(date));
        }
        
        if (loadAverageView != null) {
            // Builds the 1-, 5- and 15-minute load averages as three two-decimal numbers separated
            // by ", ".
            StringBuilder sb = new StringBuilder();
            sb.append(FormatUtils.formatDecimalTwo(CpuLoad.loadAverage1));
            sb.append(", ");
            sb.append(FormatUtils.formatDecimalTwo(CpuLoad.loadAverage5));
            sb.append(", ");
            sb.append(FormatUtils.formatDecimalTwo(CpuLoad.loadAverage15));
            loadAverageView.setText(sb);
        }
    }
    
    @Override
    public void loadData() {
        Activity activity = getActivity();
        // With no activity the method returns early and the fields keep their defaults.
        if (activity == null) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        orientation = activity.getResources().getConfiguration().orientation;
        kernelVersion = KernelInfo.getKernelVersion();
        uptimeMillis = KernelInfo.getUptimeMillis();
        // Boot time is derived as now minus uptime, e.g. now 10,000,000 ms with uptime 3,600,000
        // ms gives 6,400,000 ms.
        bootTimeMillis = System.currentTimeMillis() - uptimeMillis;
        Locale loc = Locale.getDefault();
        
        locale = loc.toString();
        maxMemory = runtime.maxMemory();

        cpuInfo = CpuInfo.getCpuInfo();
        // These two flags pick the clock-monitoring label: full if set, otherwise partial if the
        // second is set, otherwise none.
        clockMonitoringFull = CpuInfo.monitor.hasTimeInStateStats();
        clockMonitoringPartial = CpuInfo.monitor.isFrequencyAvailable();
        architecture = PlatformInfo.describeArchitecture();
        
        TimeZone tz = GregorianCalendar.getInstance().getTimeZone();
        timeZoneName = tz.getDisplayName() + " [" + tz.getID() + "]"; 

        // Usage monitoring is reported as available only when /proc/stat exists and can be read.
        File sysCpuFile = new File("/proc/stat");
        cpuUsageMonitoringAvailable = sysCpuFile.exists() && sysCpuFile.canRead();
    }

    @Override
    public void buildContent() {
        // Held in a final local so the anonymous renderers can use it after this method returns.
        final android.support.v4.app.FragmentActivity activity = getActivity();

        CardListView cardList = getContentView();

        // Each section is a heading followed by one card, and the order of these calls is the
        // order on screen.
        cardList.addTextResource(R.string.device_heading_android);
        cardList.addCard(new CardRenderer() {
            @Override
            public void render(CardView card) {
                PaddedInfoTable table = new PaddedInfoTable(activity);
                // A RuntimeException in a section adds an exception row to that card's table. The
                // table is still attached, and the other cards are unaffected.
                try {
                    table.addRow(R.string.device_prompt_device_build_id, Build.DISPLAY);
                    table.addRow(R.string.device_prompt_device_name, Build.DEVICE);
                    table.addRow(R.string.device_prompt_device_board, Build.BOARD);
                    table.addRow(R.string.device_prompt_device_item, Build.BRAND);
                    table.addRow(R.string.device_prompt_device_fingerprint, Build.FINGERPRINT);
                    table.addRow(R.string.device_prompt_device_manufacturer, Build.MANUFACTURER);
                    table.addRow(R.string.device_prompt_device_model, Build.MODEL);
                    table.addRow(R.string.device_prompt_device_product, Build.PRODUCT);
                    table.addRow(R.string.device_prompt_device_host, Build.HOST);
                    table.addRow(R.string.device_prompt_device_id, Build.ID);
                    table.addRow(R.string.device_prompt_device_tags, Build.TAGS);
                    table.addRow(R.string.device_prompt_device_time, FormatUtils.formatDateTime(activity, Build.TIME));
                    table.addRow(R.string.device_prompt_device_type, Build.TYPE);
                    table.addRow(R.string.device_prompt_device_user, Build.USER);
                    table.addRow(R.string.device_prompt_device_version, Build.VERSION.INCREMENTAL);
                    table.addRow(R.string.device_prompt_device_release, Build.VERSION.RELEASE);
                    table.addRow(R.string.device_prompt_device_sdk, String.valueOf(Build.VERSION.SDK_INT));

                    // The ADB row is added only when AdbSettings.isApi17OrLater() is true.
                    if (AdbSettings.isApi17OrLater()) {
                    	table.addRow(R.string.device_prompt_device_adb_enabled, 
                    			AdbSettings.isAdbEnabled(activity) ? R.string.generic_yes : R.string.generic_no);
                    }
                } catch (RuntimeException e) {
                    table.addRow(R.string.device_prompt_exception, 
                            getString(R.string.device_exception_prefix) + " " + e);
                    Log.d(AppConstants.LOG_TAG, "Device Info Error", e);
                }
                card.addView(table);
            }
        });
        
        cardList.addTextResource(R.string.device_heading_processor);
        cardList.addCard(new CardRenderer() {
            @Override
            public void render(CardView card) {
                PaddedInfoTable table = new PaddedInfoTable(activity);
                try {
                    table.addRow(R.string.device_prompt_core_count, Integer.toString(CpuInfo.cpuCount));
                    table.addRow(R.string.device_prompt_sysfs_core_count, Integer.toString(CpuInfo.presentCpuCount));

                    table.addRow(R.string.device_prompt_architecture, architecture);

                    // A key missing from cpuInfo makes get() return null; the bogomips row then
                    // shows "null" followed by the suffix.
                    table.addRow(R.string.device_prompt_features, cpuInfo.get("features"));
                    table.addRow(R.string.device_prompt_bogomips, 
                            cpuInfo.get("bogomips") + " " + getString(R.string.device_suffix_bogomips));
                    
                    table.addRow(R.string.device_prompt_cpu_usage_monitoring,
                            cpuUsageMonitoringAvailable ? 
                                    R.string.device_value_prompt_cpu_usage_monitoring_available : 
                                        R.string.device_value_prompt_cpu_usage_monitoring_not_allowed);
                    
                    // Rows appear only for positive values; integer division turns e.g. 1,200,000
                    // into "1200 MHz".
                    if (CpuFrequencyMonitor.minFreq > 0) {
                        table.addRow(R.string.device_prompt_clock_min, CpuFrequencyMonitor.minFreq / 1000 + " MHz");
                    }
                    if (CpuFrequencyMonitor.maxFreq > 0) {
                        table.addRow(R.string.device_prompt_clock_max, CpuFrequencyMonitor.maxFreq / 1000 + " MHz");
                    }
                    table.addRow(R.string.device_prompt_clock_monitoring, 
                            getString(clockMonitoringFull ? R.string.device_clock_monitoring_full 
                                : (clockMonitoringPartial ? R.string.device_clock_monitoring_partial : R.string.device_clock_monitoring_none)));

                    // Created on every render and kept in the field, so updateClock() always
                    // writes to the most recently rendered view.
                    loadAverageView = new TextView(activity);
                    table.addRow(R.string.device_prompt_load_average, loadAverageView);
                } catch (RuntimeException e) {
                    table.addRow(R.string.device_prompt_exception, 
                            getString(R.string.device_exception_prefix) + " " + e);
                    Log.d(AppConstants.LOG_TAG, "Device Info Error", e);
                }
                card.addView(table);
            }
        });

        cardList.addTextResource(R.string.device_heading_os);
        cardList.addCard(new CardRenderer() {
            @Override
            public void render(CardView card) {
                PaddedInfoTable table = new PaddedInfoTable(activity);
                try {
                    if (kernelVersion != null) {
                        table.addRow(R.string.device_prompt_kernel, kernelVersion);
                    }
                    table.addRow(R.string.device_prompt_boot_time, FormatUtils.formatDateTime(activity, bootTimeMillis));
                    // A negative uptime omits the row. Otherwise milliseconds become whole
                    // seconds, e.g. 90,061,000 ms gives 90,061.
                    if(uptimeMillis >= 0) {
                        table.addRow(R.string.device_prompt_uptime, 
                                FormatUtils.formatDurationCompact((int) (uptimeMillis / 1000), true));
                    }
                } catch (RuntimeException e) {
                    table.addRow(R.string.device_prompt_exception, 
                            getString(R.string.device_exception_prefix) + " " + e);
                    Log.d(AppConstants.LOG_TAG, "Device Info Error", e);
                }
                card.addView(table);
            }
        });

        cardList.addTextResource(R.string.device_heading_vm);
        cardList.addCard(new CardRenderer() {
            @Override
            public void render(CardView card) {
                PaddedInfoTable table = new PaddedInfoTable(activity);
                try {
                    table.addRow(R.string.device_prompt_vendor, System.getProperty("java.vendor"));
                    table.addRow(R.string.device_prompt_url, System.getProperty("java.vendor.url"));
                    table.addRow(R.string.device_prompt_version, System.getProperty("java.version"));
                    table.addRow(R.string.device_prompt_java_class_version, JavaVersion.getJavaVersion());

                    table.addRow(R.string.device_prompt_locale, locale);
                    table.addRow(R.string.device_prompt_user_language, System.getProperty("user.language"));
                    table.addRow(R.string.device_prompt_user_region, System.getProperty("user.region"));

                    table.addTitleRow(R.string.device_subheading_runtime);
                    // maxMemory is in bytes and is divided by 1024 before formatting, e.g.
                    // 268,435,456 becomes 262,144.
                    table.addRow(R.string.device_prompt_vm_memory, FormatUtils.formatSize(maxMemory / 1024));

                    table.addTitleRow(R.string.device_subheading_java_spec);
                    table.addRow(R.string.device_prompt_javaspec_name, 
                            System.getProperty("java.specification.name"));
                    table.addRow(R.string.device_prompt_javaspec_vendor, 
                            System.getProperty("java.specification.vendor"));
                    table.addRow(R.string.device_prompt_javaspec_version, 
                            System.getProperty("java.specification.version"));
                } catch (RuntimeException e) {
                    table.addRow(R.string.device_prompt_exception, 
                            getString(R.string.device_exception_prefix) + " " + e);
                    Log.d(AppConstants.LOG_TAG, "Device Info Error", e);
                }
                card.addView(table);
            }
        });

        cardList.addTextResource(R.string.device_heading_display);
        cardList.addCard(new CardRenderer() {
            @Override
            public void render(CardView card) {
                PaddedInfoTable table = new PaddedInfoTable(activity);
                try {
                    StringBuilder sb = new StringBuilder();
                    // First line is raw pixels. The second divides by density and rounds, e.g.
                    // 1080×1920 px at density 3.0 gives 360w × 640h.
                    sb.append(displayMetrics.widthPixels);
                    sb.append("w \u00D7 ");
                    sb.append(displayMetrics.heightPixels);
                    sb.append("h\n");
                    sb.append(Math.round(displayMetrics.widthPixels / displayMetrics.density));
                    sb.append("w \u00D7 ");
                    sb.append(Math.round(displayMetrics.heightPixels / displayMetrics.density));
                    sb.append("h ");
                    // If scaled density equals density, the second line stands for both units.
                    // Otherwise it is labelled DP, and a third line divides by scaledDensity
                    // instead.
                    if (displayMetrics.density == displayMetrics.scaledDensity) {
                        sb.append("(DP/SP)");
                    } else {
                        sb.append("(DP)\n");
                        sb.append(Math.round(displayMetrics.widthPixels / displayMetrics.scaledDensity));
                        sb.append("w \u00D7 ");
                        sb.append(Math.round(displayMetrics.heightPixels / displayMetrics.scaledDensity));
                        sb.append("h (SP)");
                    }
                    
                    // Casting truncates, e.g. density 2.625 gives 420.
                    int staticDpi = (int) (displayMetrics.density * 160);
                    
                    table.addRow(R.string.device_prompt_density, 
                            String.valueOf(displayMetrics.density) + " (" + staticDpi + " DPI)");
                    table.addRow(R.string.device_prompt_density_scaled, 
                            String.valueOf(displayMetrics.scaledDensity));
                    table.addRow(R.string.device_prompt_dimensions, sb);

                    table.addRow(R.string.device_prompt_exact_dpi, displayMetrics.xdpi + "w \u00D7 " + displayMetrics.ydpi + "h");
                    
                    // Any orientation other than landscape is labelled portrait.
                    table.addRow(R.string.device_prompt_orientation_current, 
                            (orientation == Configuration.ORIENTATION_LANDSCAPE) ? R.string.device_orientation_landscape : R.string.device_orientation_portrait);
                    
                } catch (RuntimeException e) {
                    table.addRow(R.string.device_prompt_exception, 
                            getString(R.string.device_exception_prefix) + " " + e);
                    Log.d(AppConstants.LOG_TAG, "Device Info Error", e);
                }
                card.addView(table);
            }
        });

        cardList.addTextResource(R.string.device_heading_time);
        cardList.addCard(new CardRenderer() {
            @Override
            public void render(CardView card) {
                PaddedInfoTable table = new PaddedInfoTable(activity);
                try {
                    // The date and time views start empty and get their text from the next
                    // updateClock().
                    dateView = new TextView(activity);
                    table.addRow(R.string.device_prompt_date, dateView);
                    timeView = new TextView(activity);
                    table.addRow(R.string.device_prompt_time, timeView);
                    table.addRow(R.string.device_prompt_timezone, timeZoneName);
                } catch (RuntimeException e) {
                    table.addRow(R.string.device_prompt_exception, 
                            getString(R.string.device_exception_prefix) + " " + e);
                    Log.d(AppConstants.LOG_TAG, "Device Info Error", e);
                }
                card.addView(table);
            }
        });

        // Called once, after all six cards are added.
        cardList.updateAdapter();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // ClockUpdater posts through handler2, so handler2 must be set before onResume() starts the
        // thread.
        handler2 = new Handler();
        // Formatters are created once here and reused on every clock tick.
        dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        timeFormat = DateFormat.getTimeInstance();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        running2 = true;
        // Each resume starts a new ClockUpdater thread, and the previous one stops once it sees
        // running2 false.
        new Thread(new ClockUpdater()).start();
    }
    
    @Override
    public void onPause() {
        // Cleared before super.onPause(); the thread exits at its next check, within about one 20 ms
        // sleep.
        running2 = false;
        super.onPause();
    }
}
