/*
 * Shows live status for one process of an app: its type, pid and name, CPU and memory figures for
 * the current session, and battery use since the last charge when that can be read. loadData
 * resolves the process from the host, either by the given pid or, for a user app without one, by
 * matching running processes to the package. buildContent builds the cards and then sets uiReady.
 * While the fragment is resumed and a process was found, a background StatusUpdater samples every
 * two seconds and posts view updates through the handler, and an app-state broadcast stops
 * sampling and reloads.
 */
package nextapp.sp.ui.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.hardware.ProcessEntry;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.battery.BatteryStatsReader;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process2.ProcessMeter;
import nextapp.sp.process2.ProcessSampler;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.PaddedInfoTable;
import nextapp.sp.ui.view.process.ProcessorOverviewCard;
import nextapp.sp.util.FormatUtils;

public class ProcessStatusFragment
        extends AppBaseFragment {

    /**
     * Sampling loop run on its own thread; cancelled, set by stopUpdates, is its only exit.
     */
    private class StatusUpdater
            implements Runnable {

        private boolean cancelled = false;

        public void run() {
            // Each pass refreshes CpuInfo and the ProcessSampler before refreshProcess reads
            // entries, then waits 2000 ms, so a cancel takes effect within one pass and one sleep.
            while (!cancelled) {
                CpuInfo.update(activity, false);
                ProcessSampler.refresh(activity);
                refreshProcess();

                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    //Reset loop and check for exit.
                }
            }
        }
    }

    /**
     * Value views are created only when their cards render, so they can still be null when
     * refreshValues runs; those are skipped.
     */
    private void setTextIfPresent(TextView textView, CharSequence value) {
        if (textView == null) {
            return;
        }

        textView.setText(value);
    }

    public static ProcessStatusFragment newInstance() {
        return new ProcessStatusFragment();
    }

    private Activity activity;

    private float cpuPercent;
    private TextView cpuAverageView;

    private TextView cpuTimeView;

    private PackageRegistry dataSource;
    private TextView effectiveView;
    private boolean isApplication;
    /**
     * -1 means no reading was taken; buildContent shows the battery card only when this is 0 or
     * more.
     */
    private float lastCharge = -1;

    private StatusUpdater updater;

    /**
     * Sampling is halted before the content is loaded again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopUpdates();
            reload();
        }
    };

    private BatteryStats batteryStats;
    private LocalBroadcastManager localBroadcastManager;

    private String processName;
    private ProcessEntry processInfo;

    private ProcessMeter processMonitor;

    private int pid;
    private boolean uiReady;
    private ProcessorOverviewCard overviewCard;
    private TextView residentView;
    private TextView sharedView;
    private TextView startedView;
    /**
     * Created with the fragment, so posted runnables run on the thread that constructed it;
     * refreshProcess relies on this to update views from the sampling thread.
     */
    private final Handler handler = new Handler();

    private void refreshValues() {
        // Both guards are needed: uiReady is set only at the end of buildContent, and processInfo
        // is null when no process was found.
        if (!uiReady) {
            return;
        }

        if (processInfo == null) {
            return;
        }

        setTextIfPresent(startedView, FormatUtils.formatRelativeTime(activity, processInfo.getStartTime(), true));
        setTextIfPresent(cpuTimeView, FormatUtils.formatDurationCompact(processInfo.getCpuSeconds(), true));
        setTextIfPresent(cpuAverageView, FormatUtils.formatDecimalOne(cpuPercent) + "%");
        setTextIfPresent(residentView, FormatUtils.formatSize(processInfo.getResidentMemory()));
        setTextIfPresent(sharedView, FormatUtils.formatSize(processInfo.getSharedMemory()));
        setTextIfPresent(effectiveView, FormatUtils.formatSize(processInfo.getUnsharedMemory()));
    }

    private void refreshProcess() {
        // Entries are read on the sampling thread and captured as final; only the view updates are
        // posted to the handler.
        final List entries = processMonitor.getEntries();
        handler.post(new Runnable() {
            @Override
            public void run() {
                overviewCard.updateData(entries, dataSource);
                refreshValues();
            }
        });
    }

    @Override
    public void loadData() {
        // A null host ends loading with no fields changed.
        HostActivity host = scheduleContentRefresh();
        if (host == null) {
            return;
        }

        dataSource = new PackageRegistry(activity);
        processMonitor = new ProcessMeter(activity, dataSource);
        // The pid comes from host.getRequestedVersion(); a negative value means no specific
        // process was asked for.
        pid = host.getRequestedVersion();
        isApplication = host.isUserApp();
        processName = host.getAppPackageName();

        try {
            // The battery read is optional: an IOException leaves lastCharge as it was, and use
            // since the last charge is looked up only for an application process.
            batteryStats = BatteryStats.getInstance(activity, 60000L);
            if (isApplication && batteryStats != null) {
                lastCharge = BatteryStatsReader.getUidTime(batteryStats, processName);
            }
        } catch (IOException e) {
            //Ignore.
        }

        if (pid >= 0) {
            processInfo = ProcessEntry.findProcess(activity, pid, 1, 250);
        } else if (isApplication) {
            List<ProcessEntry> list = ProcessEntry.listProcesses(
                    activity, 1, 250);

            if (list != null) {
                List<ProcessEntry> entryList = new ArrayList<ProcessEntry>();
                for (ProcessEntry entry : list) {
                    String pkg = dataSource.resolvePackageName(entry.getName());
                    if (processName.equals(pkg)) {
                        entryList.add(entry);
                    }
                }
                if (entryList.size() >= 1) {
                    processInfo = entryList.get(0);
                    pid = processInfo.pid;
                    processName = processInfo.getName();
                }
            }
        }

        // The meter is narrowed to a single pid only when one was given or found.
        if (pid >= 0) {
            processMonitor.setPidFilter(pid);
        }

        if (processInfo != null) {
            int seconds = processInfo.getCpuSeconds();
            long time = System.currentTimeMillis();
            // seconds times 100000 equals CPU milliseconds times 100, so dividing by the
            // milliseconds since start gives a percentage. Example: 30 CPU seconds for a process
            // started 600000 ms ago gives 30 * 100000 / 600000 = 5%.
            cpuPercent = (float) (seconds * 100000f / (time - processInfo.getStartTime()));
        }
    }

    @Override
    public void buildContent() {
        final CardListView contentView = getContentView();
        // Cleared first so that a reload replaces the cards instead of adding a second set.
        contentView.clear();

        contentView.addTextResource(R.string.app_status_heading_process_information);
        contentView.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable infoTable = new PaddedInfoTable(activity);
                infoTable.addRow(R.string.app_status_key_type,
                        isApplication
                                ? R.string.app_status_value_type_application
                                : R.string.app_status_value_type_system);
                // The pid row is left out when pid is -1.
                if (pid != -1) {
                    infoTable.addRow(R.string.app_status_key_pid, String.valueOf(pid));
                }
                infoTable.addRow(R.string.app_status_key_process_name, processName);
                cardView.addView(infoTable);
            }
        });

        contentView.addTextResource(R.string.app_status_heading_current_session);

        CardListView.CardRenderer sessionRenderer;
        // No matching process: the session section holds a single centered not-running message,
        // and no overview card is created in this pass.
        if (processInfo == null) {
            sessionRenderer = new CardListView.CardRenderer() {
                @Override
                public void render(CardView cardView) {
                    Resources resources = getResources();
                    int padding = resources.getDimensionPixelSize(R.dimen.padding_large_centered_text);
                    TextView textView = new TextView(activity);
                    textView.setText(R.string.app_status_value_not_running);
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(padding, padding, padding, padding);
                    cardView.addView(textView);
                }
            };
        } else {
            // History is off and the card follows only the target pid; refreshProcess feeds it new
            // entries on each sample.
            overviewCard = new ProcessorOverviewCard(activity);
            overviewCard.setHistoryEnabled(false);
            overviewCard.setTargetPid(pid);
            contentView.addViewItem(overviewCard);

            contentView.addCard(new CardListView.CardRenderer() {
                @Override
                public void render(CardView cardView) {
                    PaddedInfoTable infoTable = new PaddedInfoTable(activity);
                    startedView = new TextView(activity);
                    infoTable.addRow(R.string.app_status_key_started, startedView);

                    infoTable.addTitleRow(R.string.app_status_heading_cpu_usage);

                    cpuTimeView = new TextView(activity);
                    infoTable.addRow(R.string.app_status_key_total_cpu_time, cpuTimeView);

                    cpuAverageView = new TextView(activity);
                    infoTable.addRow(R.string.app_status_key_average_consumption, cpuAverageView);

                    cardView.addView(infoTable);

                    // The CPU views exist only from this point on, so their values are filled in
                    // right away instead of waiting for the next sample.
                    refreshValues();
                }
            });

            contentView.addText(getString(R.string.app_status_heading_memory));

            // This memory card is added by the shared addCard after the branch, and its views are
            // filled by the next refreshValues call.
            sessionRenderer = new CardListView.CardRenderer() {
                @Override
                public void render(CardView cardView) {
                    PaddedInfoTable infoTable = new PaddedInfoTable(activity);

                    residentView = new TextView(activity);
                    infoTable.addRow(R.string.app_status_key_memory_resident, residentView);

                    sharedView = new TextView(activity);
                    infoTable.addRow(R.string.app_status_key_memory_shared, sharedView);

                    effectiveView = new TextView(activity);
                    infoTable.addRow(R.string.app_status_key_memory_effective, effectiveView);

                    cardView.addView(infoTable);
                }
            };
        }

        contentView.addCard(sessionRenderer);

        if (batteryStats != null && lastCharge >= 0) {
            contentView.addText(getString(R.string.app_status_heading_battery));

            contentView.addCard(new CardListView.CardRenderer() {
                @Override
                public void render(CardView contentView) {
                    PaddedInfoTable infoTable = new PaddedInfoTable(activity);
                    Resources res = getResources();

                    infoTable.addRow(R.string.app_status_key_use_last_charge,
                            res.getString(R.string.device_power_format_mah, FormatUtils.formatDecimalTwo(lastCharge)));
                    contentView.addView(infoTable);
                }
            });
        }

        // Set before startUpdates so the first posted refresh writes values instead of returning
        // early.
        uiReady = true;

        contentView.updateAdapter();

        startUpdates();
    }

    public void startUpdates() {
        // Synchronized with stopUpdates, so each start first cancels the updater it replaces and
        // then starts a thread only when an overview card exists.
        synchronized (this) {
            stopUpdates();
            if (overviewCard != null) {
                updater = new StatusUpdater();
                new Thread(updater).start();
            }
        }
    }

    public void stopUpdates() {
        synchronized (this) {
            if (updater != null) {
                // The old thread sees the flag only at its next loop check, so it may finish its
                // current sample before it exits.
                updater.cancelled = true;
                updater = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        assert activity != null;
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // Registered here and unregistered in onDestroy(). The two must stay paired.
        localBroadcastManager.registerReceiver(receiver, new IntentFilter(HostActivity.ACTION_APP_STATE_CHANGED));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with stopUpdates in onPause().
        startUpdates();
    }

    @Override
    public void onPause() {
        // Stops the sampler before the superclass pause runs; onResume starts a fresh one.
        stopUpdates();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        localBroadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }
}
