/*
 * Pie-style battery gauge whose ring is split into colored charge bands. refresh reads the shared
 * battery level and passes it to setRingValue. That method rebuilds a six-slot value array and
 * color array and hands both to the meter.
 */
package nextapp.sp.ui.view.process;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.ui.view.meter.PieMeter;

public class BatteryMeter extends PieMeter {
    private final Resources resources;

    public BatteryMeter(Context context) {
        this(context, null);
    }

    public BatteryMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();

        // Initial two-color ring, used until the first setRingValue call.
        setColors(new int[]{
                resources.getColor(R.color.meter_battery_charge_4),
                resources.getColor(R.color.meter_generic_unused),
        });
        setStartAngle(270f);
        setSize(resources.getDimensionPixelSize(R.dimen.pie_meter_medium_size));
        setThickness(resources.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness));
    }

    public void refresh() {
        setRingValue(BatteryStatus.batteryLevel);
        setInsideText(BatteryStatus.batteryLevel + "%");
    }

    public void setRingValue(int value) {
        float[] ringValues = new float[6];
        int[] ringColors = new int[6];

        // Slots are filled from the end backward, so any leading slots left unfilled keep a value
        // of 0.
        int remaining = ringValues.length - 1;

        // The unused share always takes the last slot.
        ringValues[remaining] = 100 - value;
        ringColors[remaining--] = resources.getColor(R.color.meter_generic_unused);

        // Each band holds only the part of the level inside it, capped at the band width. For a
        // level of 60 the slots are unused 40, then 10 in the 50-75 band, 25 in 25-50, 15 in 10-25
        // and 10 in 0-10. Slot 0 stays 0, and the slices add up to 100.
        if (value > 75) {
            ringValues[remaining] = Math.min(25, value - 75);
            ringColors[remaining--] = resources.getColor(R.color.meter_battery_charge_4);
        }

        if (value > 50) {
            ringValues[remaining] = Math.min(25, value - 50);
            ringColors[remaining--] = resources.getColor(R.color.meter_battery_charge_3);
        }

        if (value > 25) {
            ringValues[remaining] = Math.min(25, value - 25);
            ringColors[remaining--] = resources.getColor(R.color.meter_battery_charge_2);
        }

        if (value > 10) {
            ringValues[remaining] = Math.min(15, value - 10);
            ringColors[remaining--] = resources.getColor(R.color.meter_battery_charge_1);
        }

        // A level of 0 leaves only the unused slice of 100.
        if (value > 0) {
            ringValues[remaining] = Math.min(10, value);
            ringColors[remaining] = resources.getColor(R.color.meter_battery_charge_0);
        }

        setValues(ringValues);
        setColors(ringColors);
    }
}
