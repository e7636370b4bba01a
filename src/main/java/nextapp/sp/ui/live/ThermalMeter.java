/*
 * Card of temperature meters laid out in a grid by the inner MeterGroup. The battery meter comes
 * first, then one meter per temperature sensor, then a processor meter if CpuInfo reports a value,
 * and later one meter per thermal zone. refresh gathers the CPU value and the zone list, and
 * LiveFragment calls it on its update thread. updateMeters then writes these values, plus
 * BatteryStatus readings, into the meters on the main thread. Battery and sensor readings are
 * multiplied by 10 before setTemperature. The toggle button switches the grid between the first
 * COLLAPSED_LIMIT rows and all rows.
 */
package nextapp.sp.ui.live;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.hardware.ThermalMonitor;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.view.meter.TemperatureMeter;
import nextapp.sp.ui.view.process.ActivityCard;

public class ThermalMeter extends ActivityCard {

    private final int meterPadding;
    private final List<Sensor> sensors;

    private final boolean fahrenheit;
    private ThermalMonitor thermalSource;
    private List<ThermalMonitor.ThermalZone> thermalZones;
    /**
     * Keyed by sensor name. If two sensors share a name, the key points to the last meter added,
     * and the earlier meter is never updated.
     */
    private final Map<CharSequence, TemperatureMeter> sensorMeters;
    private final TemperatureMeter cpuMeter;
    private final TemperatureMeter batteryMeter;
    private final MeterGroup meterGroup;
    private final AppCompatButton toggleButton;
    /**
     * Integer.MIN_VALUE from CpuInfo means no reading. Whether a processor meter exists is fixed
     * by the first reading, through hasCpuTemperature.
     */
    private int cpuTemperature;
    private final boolean hasCpuTemperature;
    /**
     * Keyed by zone name, filled once when the zone list first arrives.
     */
    private Map<String, TemperatureMeter> zoneMeters;
    /**
     * Becomes true once the zone meters are added, so they are created only once.
     */
    private boolean expanded;

    public ThermalMeter(Context context) {
        this(context, null);
    }

    public ThermalMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);

        // An 8 dp gap used around every meter; three times this (24 dp) separates the grid from
        // the card top.
        meterPadding = LayoutHelper.dpToPixels(context, 8);

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors = sensorManager.getSensorList(Sensor.TYPE_TEMPERATURE);

        AppPreferences ps = AppPreferences.from(context);
        boolean c = ps.isTemperatureFahrenheit();
        this.fahrenheit = c;

        titleView.setText(R.string.live_status_section_temperature);

        cpuTemperature = CpuInfo.getTemperature();
        hasCpuTemperature = (cpuTemperature != Integer.MIN_VALUE);

        toggleButton = new AppCompatButton(context, null, R.attr.cardCornerButtonStyle);
        toggleButton.setText(R.string.live_status_temp_show_all);
        FrameLayout.LayoutParams toggleButtonLayoutParams = LayoutHelper.createFrameLayoutParams(false, false);
        toggleButtonLayoutParams.gravity = Gravity.END;
        toggleButton.setLayoutParams(toggleButtonLayoutParams);
        // A limit of zero or less means all rows are shown, so a click switches to collapsed and
        // back. meterGroup is assigned later in this constructor, but the listener only reads it
        // on a click.
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (meterGroup.getLimit() <= 0) {
                    toggleButton.setText(R.string.live_status_temp_show_all);
                    meterGroup.setLimit(MeterGroup.COLLAPSED_LIMIT);
                } else {
                    toggleButton.setText(R.string.live_status_temp_compact);
                    meterGroup.setLimit(-1);
                }
            }
        });
        addView(toggleButton);

        meterGroup = new MeterGroup();
        meterGroup.setLimit(MeterGroup.COLLAPSED_LIMIT);
        LinearLayout.LayoutParams meterGroupLayoutParams = LayoutHelper.createLinearLayoutParams(true, false);
        meterGroupLayoutParams.setMargins(0, meterPadding * 3, 0, 0);
        meterGroup.setLayoutParams(meterGroupLayoutParams);

        contentView.addView(meterGroup);

        batteryMeter = new TemperatureMeter(context);
        batteryMeter.setFahrenheit(fahrenheit);
        batteryMeter.setLabel(resources.getString(R.string.live_status_temp_battery));

        meterGroup.addMeter(batteryMeter);

        // The map is built locally, then wrapped read-only, because the field is final.
        Map<CharSequence, TemperatureMeter> m = new HashMap<>();
        if (sensors != null) {
            if (sensors.size() > 0) {
                for (Sensor sensor : sensors) {
                    TemperatureMeter sensorMeter = new TemperatureMeter(context);
                    sensorMeter.setFahrenheit(fahrenheit);
                    sensorMeter.setLabel(sensor.getName());

                    meterGroup.addMeter(sensorMeter);

                    m.put(sensor.getName(), sensorMeter);
                }
            }
        }

        sensorMeters = Collections.unmodifiableMap(m);

        if (hasCpuTemperature) {
            cpuMeter = new TemperatureMeter(context);
            cpuMeter.setFahrenheit(fahrenheit);
            cpuMeter.setLabel(resources.getString(R.string.live_status_temp_processor));
            cpuMeter.setTemperature(cpuTemperature);
            cpuMeter.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, meterPadding));

            meterGroup.addMeter(cpuMeter);
        } else {
            cpuMeter = null;
        }

        // Pads the last row with empty weighted views so its meters keep the width of meters in
        // full rows. For example, with 3 columns and 4 meters, row two holds 1 meter and 2
        // spacers.
        meterGroup.fillSpacers();

        // INVISIBLE keeps the button's space in the layout, so the card does not shift when the
        // button appears later.
        toggleButton.setVisibility(meterGroup.hasHiddenMeters() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A zone list is fetched only after setThermal has supplied a source, and then only once;
     * later calls skip it while thermalZones is non-null.
     */
    public void refresh() {
        // Refresh CPU Temp
        if (hasCpuTemperature) {
            cpuTemperature = CpuInfo.getTemperature();
        }

        // Obtain live thermal data if we don't have it already.
        if (thermalSource != null & thermalZones == null) {
            thermalZones = thermalSource.getSensors();
        }
    }

    public void updateMeters() {
        // Refresh display
        if (cpuMeter != null) {
            if (hasCpuTemperature) {
                cpuMeter.setTemperature(cpuTemperature);
            }
        }

        // For example, a battery temperature of 31.5 becomes 315.
        batteryMeter.setTemperature((int) (10f * BatteryStatus.temperature));

        for (Sensor sensor : sensors) {
            TemperatureMeter sensorMeter = sensorMeters.get(sensor.getName());
            if (sensorMeter != null) {
                // A sensor with no recorded value yet leaves its meter unchanged.
                Float temp = BatteryStatus.sensorValues.get(sensor.getName());
                if (temp != null) {
                    sensorMeter.setTemperature((int) (10f * temp));
                }
            }
        }

        if (thermalZones != null) {
            // Add a meter for each thermal zone once.
            if (!expanded) {
                expanded = true;
                zoneMeters = new HashMap<>();
                // Trailing spacers are removed first, so the zone meters continue the partial last
                // row; the row is padded again afterwards.
                meterGroup.removeSpacers();
                for (ThermalMonitor.ThermalZone thermalZone : thermalZones) {
                    TemperatureMeter meter = new TemperatureMeter(getContext());
                    meter.setFahrenheit(fahrenheit);
                    meter.setLabel(thermalZone.type);
                    meterGroup.addMeter(meter);
                    zoneMeters.put(thermalZone.name, meter);
                }
                meterGroup.fillSpacers();
                toggleButton.setVisibility(meterGroup.hasHiddenMeters() ? View.VISIBLE : View.INVISIBLE);
            }

            // Runs on every call, reading each zone's current temperature into its meter; zones
            // without a meter are skipped.
            for (ThermalMonitor.ThermalZone thermalZone : thermalZones) {
                TemperatureMeter meter = zoneMeters.get(thermalZone.name);
                if (meter == null) {
                    continue;
                }
                int tempDeci = thermalZone.getTemperature();
                meter.setTemperature(tempDeci);
            }
        }
    }

    /**
     * LiveFragment posts this call to the main thread; the next refresh call picks up the zone
     * list from this source.
     */
    public void setThermal(ThermalMonitor thermalSource) {
        this.thermalSource = thermalSource;
    }

    /**
     * Vertical stack of horizontal rows, each holding up to `columns` meters. limit counts rows,
     * not meters, and a value of zero or less shows every row.
     */
    private class MeterGroup extends LinearLayout {

        private int limit = -1;

        public static final int COLLAPSED_LIMIT = 2;

        private final int columns;
        private LinearLayout currentRow;

        public MeterGroup() {
            super(ThermalMeter.this.getContext());
            setOrientation(VERTICAL);


            // Determine number of columns.
            DisplayMetrics dm = LayoutHelper.getDisplayMetrics2(getContext());
            // Width is measured in scaled-density units, then divided by 120, with a minimum of 1.
            // For example, 1080 px at scaledDensity 3 gives 360, so 3 columns.
            int w = (int) (dm.widthPixels / dm.scaledDensity);
            int c = Math.max(1, w / 120);
            columns = c;
        }

        public int getLimit() {
            return limit;
        }

        /**
         * Rows at index limit or above are set to GONE; every row is shown when limit is zero or
         * less.
         */
        public void setLimit(int limit) {
            this.limit = limit;

            int c = getChildCount();
            for (int i = 0; i < c; ++i) {
                View v = getChildAt(i);
                int visibility = limit <= 0 || (i < limit) ? View.VISIBLE : View.GONE;
                v.setVisibility(visibility);
            }
        }

        public void addMeter(View meterView) {
            // A new row starts when there is none yet or the current one is full. A row created
            // when the row count has already reached a positive limit starts hidden.
            if (currentRow == null || currentRow.getChildCount() >= columns) {
                currentRow = new LinearLayout(getContext());
                if (limit > 0 && getChildCount() >= limit) {
                    currentRow.setVisibility(View.GONE);
                }
                addView(currentRow);
            }
            // Every meter has weight 1, so the meters in a row share its width equally.
            LinearLayout.LayoutParams params = LayoutHelper.createWeightedLinearLayoutParams(true, false, 1);
            params.setMargins(meterPadding, meterPadding, meterPadding, meterPadding);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            meterView.setLayoutParams(params);
            currentRow.addView(meterView);
        }

        public boolean hasHiddenMeters() {
            // Compares the number of rows with limit.
            return getChildCount() > limit;
        }

        /**
         * Strips only trailing Spacer views from the last row and stops at the first real meter.
         */
        public void removeSpacers() {
            if (currentRow == null) {
                return;
            }
            while (currentRow.getChildCount() > 0) {
                View lastChild = currentRow.getChildAt(currentRow.getChildCount() - 1);
                if (lastChild instanceof Spacer) {
                    currentRow.removeViewAt(currentRow.getChildCount() - 1);
                } else {
                    return;
                }
            }
        }

        public void fillSpacers() {
            // Needs currentRow to exist, which means at least one meter was added first; the
            // constructor guarantees this by adding the battery meter.
            while (currentRow.getChildCount() < columns) {
                Spacer spacer = new Spacer();
                currentRow.addView(spacer);
            }
        }

        /**
         * An empty view with the same weight as a meter, so it takes up exactly one meter's share
         * of the row.
         */
        private class Spacer extends View {

            private Spacer() {
                super(ThermalMeter.this.getContext());
                setLayoutParams(LayoutHelper.createWeightedLinearLayoutParams(true, false, 1));
            }
        }
    }

}
