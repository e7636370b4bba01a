/*
 * Builds a scrolling column of live status cards and keeps them current while the fragment is
 * resumed. onCreate caches system services and registers the refresh and connectivity receivers
 * for the fragment's whole life. onResume and onPause start and stop the battery receiver, the
 * temperature sensor listener and a background UpdateLoop. Receivers and the sensor listener write
 * into static BatteryStatus state. Every five seconds the loop gathers memory, storage and thermal
 * data off the main thread, then posts one Runnable to the handler that pushes the results into
 * the views.
 */
package nextapp.sp.ui.live;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.hardware.ThermalMonitor;
import nextapp.sp.storage.StorageRoot;
import nextapp.sp.storage.StorageRoots;
import nextapp.sp.ui.ad.AdManager;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.util.DeviceFeatures;

public class LiveFragment extends LivePagerFragment.ScrollFragment {

    private Activity activity;
    private LinearLayout contentLayout;
    private NetworkMeterView batteryMeter;
    private SignalStatusCard networkMeter;
    private MemoryMeterView cpuTempMeter;
    private ProcessorStatusView cpuMeter;
    private ThermalMeter thermalMeter;
    /**
     * One StorageMeter per storage root, in the order StorageRoots.getRoots() returned them.
     */
    private StorageMeter[] storageMeters;
    private BatteryStatusView memoryMeter;

    /**
     * Only its root-enabled setting is used here, and it is passed to ThermalMonitor.create.
     */
    private AppPreferences storageState;

    /**
     * Temperature sensors listed in onCreate; null before then, which stopMonitoring checks.
     */
    private List<Sensor> sensors;
    private Handler handler;
    private Resources resources;
    private SensorManager sensorManager;

    /**
     * Ensures unregisterReceiver is only called for a receiver that was actually registered.
     */
    private boolean batteryReceiverRegistered;
    private UpdateLoop updateLoop;
    /**
     * True from the moment refreshMeters posts its display Runnable until that Runnable runs;
     * while set, further refreshMeters calls do nothing.
     */
    private boolean meterUpdatePosted;
    private WifiManager wifiManager;
    /**
     * Stays null below API 21, in which case UpdateLoop skips the battery manager update.
     */
    private BatteryManager batteryManager;
    /**
     * Same role as meterUpdatePosted, but for scheduleRefresh.
     */
    private boolean refreshPosted;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public static LiveFragment newInstance() {
        return new LiveFragment();
    }

    /**
     * Called only when DeviceFeatures.sdkVersion is at least 21.
     */
    @TargetApi(21)
    private void initBatteryManager() {
        batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
    }

    /**
     * Uses activity and resources cached by onCreate, which runs first. Cards are stacked top to
     * bottom: ad card, ProcessorStatusView, NetworkMeterView, SignalStatusCard, MemoryMeterView,
     * the storage cards, BatteryStatusView and ThermalMeter, each with the same margin on all
     * sides.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(activity);
        int paddingHorizontal = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int paddingVertical = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        int margin = resources.getDimensionPixelSize(R.dimen.card_element_margin);
        scrollView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        // Turning off clipping lets cards scroll through the padded area instead of being cut off
        // at the padding edge.
        scrollView.setClipToPadding(false);


        contentLayout = new LinearLayout(activity);
        contentLayout.setClipToPadding(false);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int bottomMargin = getResources().getDimensionPixelOffset(R.dimen.card_list_bottom_margin);
        contentLayout.setPadding(0, 0, 0, bottomMargin);
        scrollView.addView(contentLayout);

        AdManager.addCard(activity, contentLayout);

        cpuMeter = new ProcessorStatusView(activity);
        cpuMeter.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, margin, margin, margin, margin));
        contentLayout.addView(cpuMeter);

        batteryMeter = new NetworkMeterView(activity);
        batteryMeter.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, margin, margin, margin, margin));
        contentLayout.addView(batteryMeter);

        networkMeter = new SignalStatusCard(activity);
        networkMeter.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, margin, margin, margin, margin));

        contentLayout.addView(networkMeter);

        cpuTempMeter = new MemoryMeterView(activity);
        cpuTempMeter.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, margin, margin, margin, margin));
        contentLayout.addView(cpuTempMeter);

        // With two roots, two StorageMeter cards are added; each gets setStorage before it is
        // added, so it has a title and a path before any update.
        StorageRoots storageRoots = StorageRoots.getInstance(activity);
        StorageRoot[] roots = storageRoots.getRoots();
        storageMeters = new StorageMeter[roots.length];
        for (int i = 0; i < roots.length; i++) {
            storageMeters[i] = new StorageMeter(activity);
            storageMeters[i].setStorage(roots[i]);
            storageMeters[i].setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, margin, margin, margin, margin));
            contentLayout.addView(storageMeters[i]);
        }

        memoryMeter = new BatteryStatusView(activity);
        memoryMeter.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, margin, margin, margin, margin));
        contentLayout.addView(memoryMeter);

        thermalMeter = new ThermalMeter(activity);
        thermalMeter.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, margin, margin, margin, margin));
        contentLayout.addView(thermalMeter);

        // Fills the processor and network cards once, so they show values before any refresh
        // broadcast arrives.
        cpuMeter.updateProcessorStatus();

        batteryMeter.refreshNetwork();

        // Set only after every meter view exists, because scheduleRefresh and refreshMeters
        // dereference those views once started is true.
        started = true;
        return scrollView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = getResources();
        // The Handler is created on the main thread, so every Runnable posted through it touches
        // views on that thread.
        handler = new Handler();
        storageState = AppPreferences.from(activity);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
        // Each ACTION_REFRESH local broadcast leads to scheduleRefresh.
        localBroadcastManager.registerReceiver(refreshReceiver, new IntentFilter(AppConstants.ACTION_REFRESH));

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Registered here and unregistered in onDestroy(); the two calls must stay paired.
        activity.registerReceiver(wifiReceiver, new IntentFilter(filter));

        // The Wi-Fi service is obtained from the application context rather than the activity.
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The list may be empty; registration loops then simply do nothing.
        sensors = sensorManager.getSensorList(Sensor.TYPE_TEMPERATURE);

        if (DeviceFeatures.sdkVersion >= 21) {
            initBatteryManager();
        }

        // Prime the state variables.
        if (wifiManager != null) {
            // Seeds the Wi-Fi state in BatteryStatus so it is set before the first connectivity
            // broadcast.
            BatteryStatus.updateWifi(wifiManager.getConnectionInfo());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startMonitoring();
    }

    @Override
    public void onPause() {
        // Monitoring stops before super.onPause(), so no new updates start while the fragment is
        // leaving the foreground.
        stopMonitoring();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate().
        activity.unregisterReceiver(wifiReceiver);
        localBroadcastManager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private boolean started = false;

    /**
     * Uses the same lock as stopMonitoring, scheduleRefresh and refreshMeters. Because it calls
     * stopMonitoring first, a repeated call does not double-register the receivers or leave two
     * loops running.
     */
    private void startMonitoring() {
        synchronized (this) {
            stopMonitoring(); // Clean up earlier runs, if necessary.
            batteryReceiverRegistered = true;
            getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // Every sensor event is stored through BatteryStatus.recordSensorValue; ThermalMeter
            // reads these values back by sensor name.
            for (Sensor sensor : sensors) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            // Each resume starts a fresh thread. An earlier loop is only flagged as stopped, so it
            // may still be inside its sleep.
            updateLoop = new UpdateLoop();
            (new Thread(updateLoop)).start();
        }
    }

    private void stopMonitoring() {
        synchronized (this) {
            if (batteryReceiverRegistered) {
                getContext().unregisterReceiver(batteryReceiver);
                batteryReceiverRegistered = false;
            }
            // sensors is null until onCreate() has run.
            if (sensors != null) {
                // One call removes the listener from every sensor it was registered with.
                sensorManager.unregisterListener(sensorListener);
            }
            if (updateLoop != null) {
                // The thread is not interrupted. It notices the flag after its current sleep, up
                // to 5 seconds later, and may call refreshMeters once more before then.
                updateLoop.stopped = true;
                updateLoop = null;
            }
        }
    }


    /**
     * The ThermalMonitor is created on the first loop run only and is kept across pause and
     * resume.
     */
    private boolean thermalLoaded = false;
    private ThermalMonitor thermalState;

    private class UpdateLoop implements Runnable {
        private boolean stopped = false;

        @Override
        public void run() {
            if (!thermalLoaded) {
                // This call runs on the loop thread. If it returns null, the meter never gets a
                // thermal source, and refreshMeters skips updateTemperatures.
                thermalState = ThermalMonitor.create(activity, storageState.isRootEnabled());
                thermalLoaded = true;
                if (thermalState != null) {
                    // setThermal is posted so that it reaches the view on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            thermalMeter.setThermal(thermalState);
                        }
                    });
                }
            }
            // Each pass updates battery data, gathers meter data and then sleeps 5000 ms, so the
            // cards change roughly every five seconds.
            while (!stopped) {
                if (batteryManager != null) {
                    BatteryStatus.updateFromBatteryManager(batteryManager);
                }
                refreshMeters();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Nothing to do
                }
            }
            stopped = true;
        }
    }

    /**
     * Battery-changed intents are passed unparsed to BatteryStatus.updateFromIntent.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryStatus.updateFromIntent(intent);
        }
    };

    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // This intentionally left blank
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            BatteryStatus.recordSensorValue(event);
        }

    };

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleRefresh();
        }
    };

    /**
     * When Wi-Fi is disabled, null is passed to updateWifi; if there is no WifiManager, the
     * broadcast is ignored.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wifiManager != null) {
                WifiInfo info = null;
                if (wifiManager.isWifiEnabled()) {
                    info = wifiManager.getConnectionInfo();
                }
                BatteryStatus.updateWifi(info);
            }
        }
    };

    /**
     * Returns early until the views exist or while a refresh is still pending, so a burst of
     * refresh broadcasts collapses into one main-thread update. The flag is cleared inside the
     * Runnable, after the cards are updated.
     */
    private void scheduleRefresh() {
        synchronized (this) {
            if (!(started && !refreshPosted)) return;
            refreshPosted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cpuMeter.updateProcessorStatus();
                    batteryMeter.refreshNetwork();
                    refreshPosted = false;
                }
            });
        }
    }

    /**
     * Runs on the UpdateLoop thread. The first half gathers data (memory, storage stats, thermal
     * readings, ThermalMeter.refresh) while holding the lock. The posted half applies the gathered
     * values to the views on the main thread, pairing each gather call with its display call.
     */
    private void refreshMeters() {
        synchronized (this) {
            if (!(started && !meterUpdatePosted)) return;
            meterUpdatePosted = true;
            cpuTempMeter.refreshMemoryInfo();
            for (StorageMeter sm : storageMeters) {
                sm.updateStats();
            }

            if (null != thermalState) {
                thermalState.updateTemperatures();
            }
            thermalMeter.refresh();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cpuTempMeter.updateMeter();
                    for (StorageMeter sm : storageMeters) {
                        sm.updateDisplay();
                    }
                    meterUpdatePosted = false;
                    thermalMeter.updateMeters();
                    memoryMeter.updateStatus();
                    networkMeter.refresh();
                }
            });
        }
    }
}
