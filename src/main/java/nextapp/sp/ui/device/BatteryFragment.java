/*
 * Shows a card of live battery readings: meters for the battery, temperature, voltage and level,
 * plus a table of capacity, technology, health, power state and charger limits. Between onResume
 * and onPause it listens for battery-changed broadcasts, which store health, technology and plug
 * state in fields. In the same span a background poller refreshes BatteryStatus from the
 * BatteryManager every five seconds, when one was obtained. Each pass posts updateViews to the UI
 * thread through the Handler made in onCreate. loadData reads the pack capacity from BatteryStats
 * once and buildContent lays out the card; the card's render step creates the views and only then
 * sets viewsReady, so updates can start writing to them.
 */
package nextapp.sp.ui.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.d.a.dump.PwsParser;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.CardListView.CardRenderer;
import nextapp.sp.ui.view.PaddedInfoTable;
import nextapp.sp.ui.view.meter.BatteryPieMeter;
import nextapp.sp.ui.view.meter.BatteryVoltageMeter;
import nextapp.sp.ui.view.meter.TemperatureMeter;
import nextapp.sp.ui.view.process.BatteryMeter;
import nextapp.sp.util.DeviceFeatures;

public class BatteryFragment extends LoadingFragment {

    /**
     * Background loop, run on its own Thread, that refreshes BatteryStatus and queues a view
     * update every 5000 ms until stopRequested is set; the flag is only checked once per pass, so
     * after a stop the thread can still finish its sleep and post one more update.
     */
    private class BatteryPoller implements Runnable {
        /**
         * Set by stopMonitoring; each startMonitoring makes a fresh poller, so a stopped poller's
         * flag is never cleared again.
         */
        private boolean stopRequested = false;

        @Override
        public void run() {
            while (!stopRequested) {
                // Null below API 21, where onCreate never loads it; then only the broadcast
                // receiver feeds BatteryStatus.
                if (batteryManager != null) {
                    BatteryStatus.updateFromBatteryManager(batteryManager);
                }

                // Posted even when no BatteryManager exists, so the receiver's latest values still
                // reach the views on every pass.
                postViewUpdate();

                // An interrupt only cuts the sleep short; the loop goes on until stopRequested is
                // set.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Ignored.
                }
            }
            stopRequested = true;
        }
    }

    /**
     * Registered for ACTION_BATTERY_CHANGED in startMonitoring; it fills BatteryStatus and the
     * health, technology and powerStateText fields that updateViews shows, but does not redraw
     * anything itself, so changes appear on the poller's next pass.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intercept battery events:
            BatteryStatus.updateFromIntent(intent);

            // Integer.MIN_VALUE marks a missing extra; the switch in updateViews has no case for
            // it and leaves the health text as it was.
            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, Integer.MIN_VALUE);
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            // A missing EXTRA_PLUGGED defaults to 0 and reads as discharging; any nonzero value
            // that matches none of the three named constants, for example 8, falls to the generic
            // charging text.
            switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    powerStateText = getString(R.string.device_power_state_charge_ac);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    powerStateText = getString(R.string.device_power_state_charge_usb);
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    powerStateText = getString(R.string.device_power_state_charge_wireless);
                    break;
                case 0:
                    powerStateText = getString(R.string.device_power_state_discharge);
                    break;
                default:
                    powerStateText = getString(R.string.device_power_state_charge_other);
                    break;
            }
        }
    };

    /**
     * Only set on API 21 and later; stays null otherwise.
     */
    private BatteryManager batteryManager;

    private BatteryMeter batteryMeter;
    private TemperatureMeter temperatureMeter;
    private BatteryVoltageMeter healthMeter;
    private BatteryPieMeter levelMeter;

    private TextView technologyView;
    private String technology;
    private TextView healthView;
    /**
     * MIN_VALUE until the first broadcast arrives.
     */
    private int health = Integer.MIN_VALUE;
    private TextView stateView;
    private String powerStateText;

    /**
     * Pack capacity from loadData; -1 until a value is read, and buildContent adds the capacity
     * row only when it is above 0.
     */
    private int capacity = -1;

    private TableRow currentRow;
    private TextView currentView;
    private TableRow voltageRow;
    private TextView voltageView;
    private TextView invalidChargerView;
    private TableRow invalidChargerRow;

    /**
     * Created in onCreate on the thread that runs it, so runnables posted from the poller run on
     * the UI thread.
     */
    private Handler handler;
    private BatteryPoller batteryPoller;
    private Resources resources;
    private boolean receiverRegistered = false;
    /**
     * False until render has created every view field; updateViews checks it so early polls do not
     * touch null views.
     */
    private boolean viewsReady = false;

    /**
     * Returns a new fragment with no arguments; it does not schedule anything itself.
     */
    public static BatteryFragment scheduleContentRefresh() {
        return new BatteryFragment();
    }

    /**
     * Getting BatteryManager as a system service here is tied to API 21, hence the TargetApi mark
     * and the sdkVersion check in onCreate.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadBatteryManager() {
        Activity context = getActivity();
        assert context != null;

        batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    private void startMonitoring() {
        synchronized (this) {
            // Clearing any earlier receiver and poller first keeps a repeated start from
            // registering the receiver twice or leaving two poll threads running.
            stopMonitoring();

            // Marked before registering so stopMonitoring knows to unregister.
            receiverRegistered = true;
            Activity context = getActivity();
            assert context != null;
            context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            batteryPoller = new BatteryPoller();
            Thread thread = new Thread(batteryPoller);
            thread.start();
        }
    }

    private void stopMonitoring() {
        synchronized (this) {
            // Unregistering only when marked avoids the IllegalArgumentException Android throws
            // for a receiver that is not registered.
            if (receiverRegistered) {
                Activity context = getActivity();
                assert context != null;
                context.unregisterReceiver(batteryReceiver);
                receiverRegistered = false;
            }

            if (batteryPoller != null) {
                // The poll thread is not joined; it exits after its current sleep.
                batteryPoller.stopRequested = true;
                batteryPoller = null;
            }
        }
    }

    /**
     * Copies the latest broadcast fields and BatteryStatus values into the views; it must run on
     * the UI thread, which both postViewUpdate and render provide.
     */
    private void updateViews() {
        if (!viewsReady) {
            return;
        }

        batteryMeter.refresh();

        technologyView.setText(technology);

        // The meter takes tenths of a degree in BatteryStatus's unit: a reading of 31.5 becomes
        // 315, and the cast drops any further fraction.
        temperatureMeter.setTemperature((int) (10 * BatteryStatus.temperature));
        
        TextView healthView;
        // Each known health constant picks its string; any other value, including the MIN_VALUE
        // default before the first broadcast, leaves the text unchanged.
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                healthView = this.healthView;
                healthView.setText(R.string.device_power_health_value_cold);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthView = this.healthView;
                healthView.setText(R.string.device_power_health_value_dead);
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthView = this.healthView;
                healthView.setText(R.string.device_power_health_value_good);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthView = this.healthView;
                healthView.setText(R.string.device_power_health_value_overheat);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthView = this.healthView;
                healthView.setText(R.string.device_power_health_value_over_voltage);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthView = this.healthView;
                healthView.setText(R.string.device_power_health_value_unspecified_failure);
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                healthView = this.healthView;
                healthView.setText(R.string.device_power_health_value_unknown);
                break;
            default:
                break;
        }
        stateView.setText(powerStateText);
        levelMeter.refresh();
        healthMeter.refresh();

        // The invalid-charger row is shown only while BatteryStatus flags it, always with the yes
        // value.
        if (BatteryStatus.invalidCharger) {
            invalidChargerView.setText(R.string.generic_yes);
            invalidChargerRow.setVisibility(View.VISIBLE);
        } else {
            invalidChargerRow.setVisibility(View.GONE);
        }
        
        // A maximum of 0 is read as not reported, so the row is hidden rather than showing zero;
        // the voltage row below follows the same rule.
        if (BatteryStatus.maxChargingCurrent != 0) {
            currentView.setText(BatteryStatus.getChargingCurrentText(resources));
            currentRow.setVisibility(View.VISIBLE);
        } else {
            currentRow.setVisibility(View.GONE);
        }
        
        if (BatteryStatus.maxChargingVoltage != 0) {
            voltageView.setText(BatteryStatus.getChargingVoltageText(resources));
            voltageRow.setVisibility(View.VISIBLE);
        } else {
            voltageRow.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the poller thread. handler is created in onCreate(), so this must not run before onCreate().
     */
    private void postViewUpdate() {
        // Run the view update on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    /**
     * Reads the capacity once from the parser stored under the pws key; if that parser is absent
     * or the stats cannot be read, capacity stays -1 and the capacity row is left out.
     */
    @Override
    public void loadData() {
        try {
            // The second argument is 60 * 60 * 1000 = 3,600,000 ms, one hour.
            BatteryStats batteryStats = BatteryStats.getInstance(getActivity(), 60L * 60L * 1000L);
            PwsParser parser = (PwsParser) batteryStats.getParser("pws");
            if (parser != null) {
                capacity = parser.getValue();
            }
        } catch (IOException e) {
            Log.w(AppConstants.LOG_TAG, "Failed to retrieve battery stats.", e);
        }
    }

    /**
     * Adds the heading and a single card; the views are made inside render, so updateViews only
     * takes effect once the card list renders that card.
     */
    @Override
    public void buildContent() {
        final Activity context = getActivity();
        assert context != null;
        AppPreferences prefs = getDataCache();
        // 8 dp in pixels; the meters use three times this as their side margins.
        final int padding = LayoutHelper.dpToPixels(context, 8);

        CardListView cardList = getContentView();
        cardList.addTextResource(R.string.device_heading_battery);

        final AppPreferences ap = prefs;
        cardList.addCard(new CardRenderer() {

            @Override
            public void render(CardView cardView) {
                LinearLayout cardContent = new LinearLayout(context);
                cardContent.setOrientation(LinearLayout.VERTICAL);
                cardView.addView(cardContent);

                LinearLayout topBatteryLayout = new LinearLayout(context);
                {
                    LinearLayout.LayoutParams layoutParams = LayoutHelper
                            .createLinearLayoutParams(false, false);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    topBatteryLayout.setLayoutParams(layoutParams);
                    topBatteryLayout.setPadding(padding, padding, padding, padding);
                    cardContent.addView(topBatteryLayout);

                    /*
                     * Battery Meter:
                     */
                    batteryMeter = new BatteryMeter(context);

                    LinearLayout.LayoutParams batteryMeterLayoutParams = LayoutHelper
                            .createWeightedLinearLayoutParams(true, false, 1);
                    // Weight 1 on each meter splits the row evenly between its two meters; the
                    // bottom row uses the same scheme.
                    batteryMeterLayoutParams.setMargins(padding * 3, padding, padding * 3, padding);
                    batteryMeter.setLayoutParams(batteryMeterLayoutParams);
                    topBatteryLayout.addView(batteryMeter);

                    /*
                     * Temperature Meter:
                     */
                    temperatureMeter = new TemperatureMeter(context);
                    // The unit choice is read from preferences only when the card renders, so a
                    // later change shows only after a rebuild.
                    temperatureMeter.setFahrenheit(ap.isTemperatureFahrenheit());
                    // resources is set in onCreate, which runs before this.
                    temperatureMeter.setLabel(resources
                            .getString(R.string.device_power_label_temperature));

                    LinearLayout.LayoutParams temperatureMeterLayoutParams = LayoutHelper
                            .createWeightedLinearLayoutParams(true, false, 1);
                    temperatureMeterLayoutParams.setMargins(padding * 3, padding, padding * 3, padding);
                    temperatureMeter.setLayoutParams(temperatureMeterLayoutParams);
                    topBatteryLayout.addView(temperatureMeter);
                }

                LinearLayout bottomBatteryLayout = new LinearLayout(context);
                {
                    LinearLayout.LayoutParams layoutParams = LayoutHelper
                            .createLinearLayoutParams(false, false);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    bottomBatteryLayout.setLayoutParams(layoutParams);
                    bottomBatteryLayout.setPadding(padding, padding, padding, padding);
                    cardContent.addView(bottomBatteryLayout);

                    /*
                     * Health Meter:
                     */
                    healthMeter = new BatteryVoltageMeter(context);

                    LinearLayout.LayoutParams healthMeterLayoutParams = LayoutHelper
                            .createWeightedLinearLayoutParams(true, false, 1);
                    healthMeterLayoutParams.setMargins(padding * 3, padding, padding * 3, padding);
                    healthMeter.setLayoutParams(healthMeterLayoutParams);
                    bottomBatteryLayout.addView(healthMeter);

                    /*
                     * Level Meter:
                     */
                    levelMeter = new BatteryPieMeter(context);

                    LinearLayout.LayoutParams levelMeterLayoutParams = LayoutHelper
                            .createWeightedLinearLayoutParams(true, false, 1);
                    levelMeterLayoutParams.setMargins(padding * 3, padding, padding * 3, padding);
                    levelMeter.setLayoutParams(levelMeterLayoutParams);
                    bottomBatteryLayout.addView(levelMeter);
                }

                /*
                 * Battery Information Table:
                 */
                PaddedInfoTable table = new PaddedInfoTable(getActivity());

                // Shown only for a positive capacity read in loadData; e.g. 3000 is passed as the
                // text "3000" into the mAh format string.
                if (capacity > 0) {
                    String capacityText = resources.getString(R.string.device_power_format_mah,
                            String.valueOf(capacity));
                    table.addRow(R.string.device_power_prompt_capacity, capacityText);
                }

                // Each value view is kept in a field so updateViews can write to it later.
                table.addRow(R.string.device_power_prompt_technology,
                        technologyView = new TextView(context));
                table.addRow(R.string.device_power_prompt_health, healthView = new TextView(context));
                table.addRow(R.string.device_power_prompt_state, stateView = new TextView(context));
                // addRow returns the row, which is kept so updateViews can hide or show it.
                currentRow = table
                        .addRow(R.string.device_power_prompt_current_max, currentView = new TextView(context));
                voltageRow = table
                        .addRow(R.string.device_power_prompt_voltage_max, voltageView = new TextView(context));
                invalidChargerRow = table.addRow(R.string.device_power_prompt_invalid_charger,
                        invalidChargerView = new TextView(context));
                cardContent.addView(table);

                // Set only after every view above exists; the immediate update then fills them
                // without waiting for the next poll.
                viewsReady = true;
                updateViews();
            }
        });

        cardList.updateAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resources and handler must be set here, before onResume() starts monitoring and before render
        // reads resources.
        resources = getResources();
        handler = new Handler();
        // Below API 21 batteryManager stays null and the poller skips it.
        if (DeviceFeatures.sdkVersion >= 21) {
            loadBatteryManager();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Started after super.onResume() and stopped before super.onPause(), so monitoring only runs between
        // the two.
        startMonitoring();
    }

    @Override
    public void onPause() {
        stopMonitoring();

        super.onPause();
    }
}
