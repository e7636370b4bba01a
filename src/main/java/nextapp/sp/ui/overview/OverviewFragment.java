/*
 * Home screen fragment that stacks overview cards in a vertical layout and keeps them fed while it
 * is resumed. onCreate reads licence and settings flags, registers a Wi-Fi receiver, and starts a
 * thread that builds the PackageRegistry and ProcessMeter. initData then posts that registry to
 * the history, user-history, apps and analysis cards. onCreateView builds the cards, picking
 * variants from those flags. From onResume to onPause, startMonitoring runs two polling threads,
 * SlowPoller every 2 s and ViewRefresher every 6 s, together with a battery receiver. These
 * threads read the card fields and flags that the UI thread sets.
 */
package nextapp.sp.ui.overview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.License;
import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.hardware.CpuLoad;
import nextapp.sp.hardware.NetStats;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process2.ProcessMeter;
import nextapp.sp.process2.ProcessSampler;
import nextapp.sp.ui.BaseContentFragment;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.ad.AdManager;
import nextapp.sp.ui.view.process.OProcessorOverviewCard;
import nextapp.sp.ui.view.process.ProcessorOverviewCard;
import nextapp.sp.util.DeviceFeatures;

public class OverviewFragment extends BaseContentFragment {

    private AppPreferences settings;
    private Activity activity;
    private LinearLayout contentLayout;

    private Handler handler;
    /**
     * Set once by the init thread and never cleared.
     */
    private boolean dataLoaded = false;
    /**
     * True only while batteryReceiver is registered; stopMonitoring checks it so it never
     * unregisters a receiver that is not registered.
     */
    private boolean monitoring;

    /**
     * Exactly one of processorCard and overallProcessorCard is created in onCreateView, chosen by
     * overallDataDisabled. The other stays null, which is why every use is null-checked.
     */
    private ProcessorOverviewCard processorCard;
    private OProcessorOverviewCard overallProcessorCard;
    /**
     * Null when history monitoring is off in settings; the HistoryDisabledOverviewCard that
     * replaces it is not kept in a field.
     */
    private HistoryOverviewCard historyCard;
    private UserHistoryOverviewCard userHistoryCard;
    private StatusOverviewCard statusCard;
    private AppsOverviewCard appsCard;
    private AnalysisOverviewCard usageCard;
    private DeviceOverviewCard deviceCard;
    private EnhancedStatsOverviewCard enhancedStatsCard;

    private ProcessMeter processSnapshotSource;
    private SlowPoller slowPoller;
    private ViewRefresher viewRefresher;
    private WifiManager wifiManager;
    private PackageRegistry summary;

    private boolean historyEnabled;
    /**
     * True when the OVERALL_DATA feature level is unavailable. It selects OProcessorOverviewCard
     * and also makes historyDisabled true.
     */
    private boolean overallDataDisabled;
    /**
     * True when either licence scope is unavailable; it hides the kill-all button.
     */
    private boolean historyDisabled;
    /**
     * Computed in onCreate and rechecked in onResume. If it is true when onCreateView runs, the
     * enhanced-stats card is never created.
     */
    private boolean enhancedStatsHidden;
    private boolean startupMode;

    private int cardMargin;

    /**
     * Keeps the last plugged state itself, so usageCard is told only when charging changes and not
     * on every battery broadcast. The card update is posted to the handler rather than made in
     * onReceive.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Starts false, so the first broadcast received while plugged in counts as a change.
        boolean charging;

        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryStatus.updateFromIntent(intent);

            if (charging != BatteryStatus.plugged) {
                charging = BatteryStatus.plugged;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (usageCard != null) {
                            usageCard.updateChargeState();
                        }
                    }
                });
            }
        }
    };

    /**
     * Refreshes the stored Wi-Fi info on connectivity or Wi-Fi state changes, passing null when
     * Wi-Fi is off.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wifiManager != null) {
                BatteryStatus.updateWifi(wifiManager.isWifiEnabled() ? wifiManager.getConnectionInfo() : null);
            }
        }
    };

    /**
     * Runs on the thread started in onCreate. dataLoaded lets SlowPoller begin process sampling
     * only once processSnapshotSource exists.
     */
    private void initData() {
        // The registry is built first because ProcessMeter takes it as input.
        summary = new PackageRegistry(activity);
        processSnapshotSource = new ProcessMeter(activity, summary);

        // Set before the post runs, so SlowPoller may start sampling before the cards receive the
        // registry.
        dataLoaded = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (historyCard != null) {
                    historyCard.loadSummary(summary);
                }
                // userHistoryCard and appsCard are used without null checks, so this relies on
                // onCreateView having built them by the time the posted runnable runs.
                userHistoryCard.loadUsage(summary);
                appsCard.update(summary);

                if (usageCard != null) {
                    usageCard.loadAnalysis(summary);
                }
            }
        });
    }

    /**
     * Sweeps the cards' sweepAnimation property from 0 to 1 over 2000 ms on an accelerating curve,
     * all at the same time. When it ends, the processor card resets, the status card resets its
     * meters, and the user history card shows its pending summary.
     */
    private void animateCards() {
        if (!settings.isAnimation()) {
            // Don't animate if disabled in settings.
            return;
        }

        // Reset animated values to zero.
        if (processorCard != null) {
            processorCard.setSweepAnimation(0);
        }
        statusCard.setSweepAnimation(0);
        userHistoryCard.setSweepAnimation(0);

        AnimatorSet detailAnimation = new AnimatorSet();
        detailAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (processorCard != null) {
                    processorCard.reset();
                }

                if (overallProcessorCard != null) {
                    overallProcessorCard.resetHistory();
                }

                statusCard.resetMeters();

                userHistoryCard.showPendingSummary();
            }
        });

        // ObjectAnimator finds a setSweepAnimation(float) setter on each card by name. The
        // capacity of 3 matches the most animators ever added, since only one of the two processor
        // cards exists.
        List<Animator> animatorList = new ArrayList<Animator>(3);
        if (processorCard != null) {
            animatorList.add(ObjectAnimator.ofFloat(processorCard, "sweepAnimation", 0, 1));
        }
        if (overallProcessorCard != null) {
            animatorList.add(ObjectAnimator.ofFloat(overallProcessorCard, "sweepAnimation", 0, 1));
        }
        animatorList.add(ObjectAnimator.ofFloat(statusCard, "sweepAnimation", 0, 1));
        animatorList.add(ObjectAnimator.ofFloat(userHistoryCard, "sweepAnimation", 0, 1));
        // playTogether takes an array, so the list is copied into one sized to its contents.
        Animator[] detailAnimatorArray = new Animator[animatorList.size()];
        animatorList.toArray(detailAnimatorArray);
        detailAnimation.playTogether(detailAnimatorArray);
        detailAnimation.setInterpolator(new AccelerateInterpolator());
        detailAnimation.setDuration(2000);

        detailAnimation.start();
    }

    /**
     * Called from SlowPoller. Holding the fragment's monitor keeps this from overlapping
     * startMonitoring and stopMonitoring, which lock the same object. Entries are fetched on the
     * polling thread and handed to the card through the handler. An empty list posts nothing, so
     * the card keeps its previous data.
     */
    private void pushProcessSnapshot() {
        synchronized (this) {
            if (processorCard != null) {
                final List entries = processSnapshotSource.getEntries();

                if (entries.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            processorCard.updateData(entries, summary);
                        }
                    });
                }
            }

            // CpuLoad.sample runs on the polling thread; only the card's refresh is posted.
            if (overallProcessorCard != null) {
                CpuLoad.sample();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        overallProcessorCard.refresh();
                    }
                });
            }
        }
    }

    /**
     * Children are appended, so the order of the addCard calls in onCreateView is the on-screen
     * order. Each card gets card_element_margin on all four sides.
     */
    private void addCard(View card) {
        card.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, cardMargin, cardMargin,
                cardMargin, cardMargin));
        contentLayout.addView(card);
    }

    /**
     * Arguments are created only when startupMode is true. onCreate reads "startup" back, and when
     * the key is absent startupMode stays false, which skips the entry animation.
     */
    public static OverviewFragment newInstance(boolean startupMode) {
        OverviewFragment fragment = new OverviewFragment();

        if (startupMode) {
            Bundle args = new Bundle();
            args.putBoolean("startup", true);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Cards are added top to bottom: enhanced stats (API 24 and up, when not hidden), processor,
     * status, history or its disabled replacement, user history, apps, analysis and device. One ad
     * goes after the status card or after the user history card.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_overview, container, false);

        contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);
        Resources res = getResources();

        cardMargin = res.getDimensionPixelSize(R.dimen.card_element_margin);

        // The ad is placed either after the status card or after the user history card.
        final boolean adAfterStatusCard = Math.random() > 0.5;

        // Depends on the enhancedStatsHidden value computed in onCreate; onResume can only hide
        // the card later, never add it.
        if (DeviceFeatures.sdkVersion >= 24 && !enhancedStatsHidden) {
            enhancedStatsCard = new EnhancedStatsOverviewCard(activity);
            addCard(enhancedStatsCard);
        }

        CardView processorCardView;

        // Both processor card variants must contain processor_activity_title, since the title
        // lookup below is not null-checked.
        if (overallDataDisabled) {
            overallProcessorCard = new OProcessorOverviewCard(activity);
            processorCardView = overallProcessorCard;
        } else {
            processorCard = new ProcessorOverviewCard(activity);
            processorCardView = processorCard;
        }

        TextView title = (TextView) processorCardView.findViewById(R.id.processor_activity_title);
        title.setText(R.string.overview_live_title);

        processorCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showLive();
            }
        });

        addCard(processorCardView);

        statusCard = new StatusOverviewCard(activity);
        statusCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showLiveAlternate();
            }
        });
        addCard(statusCard);

        // Math.random() returns a value in [0, 1), so each ad position has about even odds each
        // time the view is created.
        if (adAfterStatusCard) {
            AdManager.addCard(activity, contentLayout);
        }
        CardView historyCardContainer;
        if (historyEnabled) {
            historyCard = new HistoryOverviewCard(activity);
            historyCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().showHistory();
                }
            });
            historyCardContainer = historyCard;
        } else {
            HistoryDisabledOverviewCard historyDisabledCard = new HistoryDisabledOverviewCard(activity);
            historyDisabledCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().showHistory();
                }
            });
            historyCardContainer = historyDisabledCard;
        }

        addCard(historyCardContainer);

        userHistoryCard = new UserHistoryOverviewCard(activity);
        userHistoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().showUserHistory();
            }
        });
        addCard(userHistoryCard);

        if (!adAfterStatusCard) {
            AdManager.addCard(activity, contentLayout);
        }

        appsCard = new AppsOverviewCard(activity);
        appsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showApps();
            }
        });
        addCard(appsCard);

        usageCard = new AnalysisOverviewCard(activity);

        usageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showAnalysis();
            }
        });
        addCard(usageCard);

        deviceCard = new DeviceOverviewCard(activity);
        deviceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showDevice();
            }
        });
        addCard(deviceCard);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        {
            ColorStateList csl = ColorStateList.valueOf(res.getColor(R.color.colorAccentActionSevere));
            fab.setBackgroundTintList(csl);
        }

        // The button is shown only when both licence scopes are available. A short tap only shows
        // a hint; the long press runs ProcessActions.killAll and returns true to consume the
        // event.
        if (historyDisabled) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(fab, R.string.app_toast_process_end_all_long_press, Snackbar.LENGTH_LONG).show();
                }
            });

            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ProcessActions.killAll(activity, fab);
                    return true;
                }
            });
        }

        // The entry animation runs only for a fragment created with newInstance(true).
        if (startupMode) {
            animateCards();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_overview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Opens the "Overview" help topic; any other item falls through to the superclass.
            case R.id.action_help:
                AppConstants.showHelp(activity, "Overview");
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Start monitoring data.
     */
    public synchronized void startMonitoring() {
        // Java monitors are reentrant, so calling the synchronized stopMonitoring here does not
        // block. It flags any old threads to stop and unregisters the receiver before new ones are
        // set up, so batteryReceiver is never registered twice.
        stopMonitoring();

        monitoring = true;

        // Registered on getContext(), while the Wi-Fi receiver in onCreate is registered on the
        // cached activity.
        getContext().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        slowPoller = new SlowPoller();
        viewRefresher = new ViewRefresher();
        new Thread(slowPoller).start();
        new Thread(viewRefresher).start();
    }

    /**
     * Stop monitoring data.
     */
    public void stopMonitoring() {
        // The threads are not interrupted. Each sees stopped only at its next loop check, so a
        // poller may finish its current pass and sleep (up to 2 s or 6 s) before it exits.
        // Clearing the fields lets the next start create fresh instances.
        synchronized (this) {
            if (monitoring) {
                getContext().unregisterReceiver(batteryReceiver);
                monitoring = false;
            }

            if (slowPoller != null) {
                slowPoller.stopped = true;
                slowPoller = null;
            }

            if (viewRefresher != null) {
                viewRefresher.stopped = true;
                viewRefresher = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        settings = AppPreferences.from(activity);

        Bundle args = getArguments();
        if (args != null) {
            startupMode = args.getBoolean("startup");
        }

        historyEnabled = settings.isMonitorEnabled();
        // Example: with OVERALL_DATA available and APP_PROCESS_DATA unavailable,
        // overallDataDisabled is false and historyDisabled is true, so ProcessorOverviewCard is
        // used but the kill-all button is hidden.
        overallDataDisabled = !License.getFeatureLevel(activity, License.ProcessDataScope.OVERALL_DATA).available;
        historyDisabled = overallDataDisabled || !License.getFeatureLevel(activity, License.ProcessDataScope.APP_PROCESS_DATA).available;
        // Hidden on API 24 and up when process stats can already be read.
        enhancedStatsHidden = DeviceFeatures.sdkVersion >= 24 && License.canReadProcessStats(activity);
        handler = new Handler();

        // The Wi-Fi receiver is registered here and removed in onDestroy, so it lives longer than
        // the battery receiver, which follows start/stopMonitoring.
        Context applicationContext = activity.getApplicationContext();
        // Seeds the Wi-Fi info once, before any broadcast arrives.
        wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            BatteryStatus.updateWifi(wifiManager.getConnectionInfo());
        }
        IntentFilter wifiIntentFilter;
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        activity.registerReceiver(wifiReceiver, new IntentFilter(wifiIntentFilter));

        // initData runs on a plain thread, so building the registry and ProcessMeter stays off the
        // thread that created the fragment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecked with hasElevatedPermissions rather than canReadProcessStats. When the result
        // differs from the stored flag in either direction the card is set GONE; nothing in this
        // class makes it visible again.
        if (enhancedStatsCard != null) {
            final boolean hidden = DeviceFeatures.sdkVersion >= 24 && License.hasElevatedPermissions(activity);
            if (enhancedStatsHidden != hidden) {
                enhancedStatsHidden = hidden;
                enhancedStatsCard.setVisibility(View.GONE);
            }
        }
        // Monitoring runs only from here until onPause.
        startMonitoring();
    }

    @Override
    public void onPause() {
        stopMonitoring();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistered from the same activity instance that registered it in onCreate.
        activity.unregisterReceiver(wifiReceiver);

        super.onDestroy();
    }

    /**
     * Every 2 s it updates CPU info and network stats and calls statusCard.updateStatus directly
     * from this background thread. Once dataLoaded is true, it also refreshes the process samples
     * and pushes a snapshot to the cards.
     */
    private class SlowPoller implements Runnable {
        /**
         * Written by stopMonitoring on another thread and read once per loop. An
         * InterruptedException during sleep is ignored, so only this flag ends the loop.
         */
        private boolean stopped = false;

        @Override
        public void run() {
            while (!stopped) {
                CpuInfo.update(activity, false);
                NetStats.sample();
                if (statusCard != null) {
                    statusCard.updateStatus();
                }

                if (dataLoaded) {
                    ProcessSampler.refresh(activity);
                    pushProcessSnapshot();
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    //Ignore
                }
            }
        }
    }

    /**
     * Every 6 s it refreshes memory stats, the history card and the analysis card. Both cards
     * reload at most once a minute and post their view changes: this thread may not touch them.
     */
    private class ViewRefresher implements Runnable {
        /**
         * Set by stopMonitoring and checked once per 6 s pass, so the thread can outlive the stop
         * by up to one pass.
         */
        private boolean stopped = false;

        @Override
        public void run() {
            while (!stopped) {
                if (statusCard != null) {
                    statusCard.loadMemoryStats();
                }
                if (historyCard != null) {
                    historyCard.refresh();
                }
                if (usageCard != null) {
                    usageCard.refreshIfStale();
                }
                try {
                    // With HistoryOverviewCard's one-minute throttle, most 6000 ms passes leave
                    // the history card unchanged.
                    long s = 6000;
                    Thread.sleep(s);
                } catch (InterruptedException e) {
                    //Ignore
                }
            }
        }
    }
}
