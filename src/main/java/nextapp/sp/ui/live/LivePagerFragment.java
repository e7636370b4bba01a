/*
 * Hosts the live section as a tab pager and runs the background sampling loop that feeds it.
 * onCreateView adds a running-processes tab when process data is enabled, then always a status
 * tab. While the fragment is resumed, a StatusPoller thread takes CPU, network, Wi-Fi and cellular
 * samples every two seconds. It refreshes process data once the PackageRegistry exists and then
 * sends a synchronous local ACTION_LIVE_UPDATE broadcast. Child fragments get the registry through
 * StatisticsSource.getStatistics(); it is built on a separate thread in onCreate and stays null
 * until that finishes.
 */
package nextapp.sp.ui.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.hardware.CpuLoad;
import nextapp.sp.hardware.NetStats;
import nextapp.sp.hardware.SignalStrengths;
import nextapp.sp.hardware.WifiSignalTracker;
import nextapp.sp.process2.ProcessSampler;
import nextapp.sp.util.IdGenerator;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.BaseContentFragment;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.ui.view.ExtViewPager;

public class LivePagerFragment extends BaseContentFragment implements StatisticsSource {
    public static LivePagerFragment newInstance() {
        return new LivePagerFragment();
    }

    /**
     * The "mode" argument set to 2 makes onCreateView select the second tab (index 1) once the
     * adapter is attached.
     */
    public static LivePagerFragment newInstanceOnStatusPage() {
        LivePagerFragment fragment = new LivePagerFragment();
        Bundle args = new Bundle();
        args.putInt("mode", 2);
        fragment.setArguments(args);
        return fragment;
    }
    private Activity activity;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Last strength reported by the telephony callback; the poller thread reads it each cycle, so
     * it is null until the first callback arrives.
     */
    private SignalStrength signalStrength;
    private final PhoneStateListener signalListener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            signalStrength = strength;
        }
    };
    /**
     * The loop now running, or null when paused; replaced on each resume.
     */
    private StatusPoller poller;
    /**
     * True only when the adapter holds more than one tab; shouldShowTabs() returns it.
     */
    private boolean pagingEnabled = true;
    private ViewPager pager;

    private PackageRegistry statusData;
    private TelephonyManager telephony;
    private WifiManager wifi;

    /**
     * Runs on the thread started in onCreate, so getStatistics() can be called before this
     * assignment happens.
     */
    private void initStatusData() {
        statusData = new PackageRegistry(activity);
    }

    /**
     * Stopping first means two resumes in a row never leave two loops or two listener
     * registrations active.
     */
    private void startPolling() {
        synchronized (this) {
            stopPolling();
            poller = new StatusPoller();
            telephony.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            new Thread(poller).start();
        }
    }

    /**
     * The loop only checks its flag between cycles, so the thread can finish its current sample
     * and sleep, up to about two seconds, after this returns.
     */
    private void stopPolling() {
        synchronized (this) {
            if (poller != null) {
                telephony.listen(signalListener, PhoneStateListener.LISTEN_NONE);
                poller.stopRequested = true;
                poller = null;
            }
        }
    }

    /**
     * Returns null until the registry built in onCreate() is ready.
     */
    @Override
    public PackageRegistry getStatistics() {
        return statusData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity) getActivity();
        Resources resources = getResources();

        // Overriding the one-argument setCurrentItem to pass false turns off the scroll animation
        // for every tab switch, including the one at the end of onCreateView.
        pager = new ExtViewPager(getActivity()) {
            @Override
            public void setCurrentItem(int item) {
                super.setCurrentItem(item, false);
            }
        };
        pager.setId(IdGenerator.nextId());

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        // The running tab is optional, so the status tab is index 0 or 1 depending on this check.
        if (ProcessListFragment.isProcessDataEnabled(mainActivity)) {
            adapter.addTab(new TabPagerAdapter.Tab(R.string.live_title_running, resources.getString(R.string.live_title_running)) {
                @Override
                public android.support.v4.app.Fragment createFragment() {
                    return ProcessListFragment.newInstance();
                }
            });
        }

        adapter.addTab(new TabPagerAdapter.Tab(R.string.live_title_status, resources.getString(R.string.live_title_status)) {
            @Override
            public android.support.v4.app.Fragment createFragment() {
                return LiveFragment.newInstance();
            }
        });

        pager.setAdapter(adapter);

        // Assigned before mainActivity.updateTabs() runs.
        pagingEnabled = adapter.getCount() > 1;

        mainActivity.updateTabs();

        // Example: with both tabs and mode 2, item 1 is the status tab; with no arguments the
        // pager stays on item 0.
        Bundle args = getArguments();
        if (args != null && args.getInt("mode", 0) == 2) {
            pager.setCurrentItem(1);
        }

        return pager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected ViewPager getViewPager() {
        return pager;
    }

    @Override
    protected boolean shouldShowTabs() {
        return pagingEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity, broadcast manager and system services are cached here because the poller
        // thread uses them outside the UI thread.
        activity = getActivity();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
        telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                initStatusData();
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        startPolling();
    }

    @Override
    public void onPause() {
        // Polling stops before the superclass call, mirroring onResume(), where it starts after it.
        stopPolling();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Base for child pages whose whole view is a single ScrollView created on demand.
     */
    abstract static class ScrollFragment extends android.support.v4.app.Fragment {
        private ScrollView scrollView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            scrollView = new ScrollView(getActivity());
            return scrollView;
        }
    }

    /**
     * One instance serves one resume-to-pause span; a stopped poller is never restarted, and
     * startPolling makes a new one.
     */
    private class StatusPoller implements Runnable {
        private boolean stopRequested = false;

        @Override
        public void run() {
            while (!stopRequested) {
                CpuInfo.update(activity, true);
                CpuLoad.sample();
                NetStats.sample();
                WifiSignalTracker.recordSample(wifi);
                SignalStrengths.recordSample(signalStrength);

                // Process sampling waits for the registry to exist; the hardware samples above run
                // from the first cycle.
                if (statusData != null) {
                    ProcessSampler.refresh(activity);
                }

                // sendBroadcastSync delivers to registered receivers on this poller thread before
                // the loop continues to sleep.
                broadcastManager.sendBroadcastSync(new Intent(AppConstants.ACTION_LIVE_UPDATE));

                try {
                    // An interrupt only cuts the sleep short; the loop goes on until stopRequested
                    // is set.
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }

            stopRequested = true;
        }
    }
}
