/*
 * Loads the chart colors from Android resources once and holds them in public final fields that
 * the plot sources read. getInstance caches a single instance built from the first context it
 * receives; later contexts are ignored and none is kept. Many colors are ANDed with 0xAFFFFFFF,
 * which caps their alpha byte at 0xAF so they draw partly transparent. The flat and processor
 * colors keep their resource alpha.
 */
package nextapp.sp.ui.chart;

import android.content.Context;
import android.content.res.Resources;

import nextapp.sp.R;

public class MeterColors {

	public final int cellSignalColor;
	public final int wifiSignalColor;

	public final int batteryRateCharging;
	public final int batteryRateDischarging;

	public final int displayColor;
	public final int displayFlatOn;
	public final int displayFlatOff;

	public final int foregroundUsageColor;
	public final int foregroundUsageFlatOn;

	public final int batteryRateChargeColor;
	/**
	 * Holds five entries, indexed 0 to 4. The battery plot sources use index 4 for the highest
	 * charge or the slowest drain, and index 0 for the lowest charge or the fastest drain.
	 */
	public final int[] batteryChargeColors;

	public final int processorBaseColor;
	public final int[] processorAppColors;

	private MeterColors(Context context) {
		Resources resources = context.getResources();

		batteryRateCharging = resources.getColor(R.color.meter_battery_rate_charging);
		batteryRateDischarging = resources.getColor(R.color.meter_battery_rate_discharging);

		displayColor = 0xAFFFFFFF & resources.getColor(R.color.meter_display);
		foregroundUsageColor = 0xAFFFFFFF & resources.getColor(R.color.meter_foreground_usage);
		displayFlatOn = resources.getColor(R.color.meter_display_flat_on);
		displayFlatOff = resources.getColor(R.color.meter_display_flat_off);
		foregroundUsageFlatOn = resources.getColor(R.color.meter_foreground_usage_flat_on);

		cellSignalColor = 0xAFFFFFFF & resources.getColor(R.color.meter_cell_signal);
		wifiSignalColor = 0xAFFFFFFF & resources.getColor(R.color.meter_wifi_signal);

		batteryRateChargeColor = 0xAFFFFFFF & resources.getColor(R.color.meter_battery_rate_charge);
		batteryChargeColors = new int[] {0xAFFFFFFF & resources.getColor(R.color.meter_battery_charge_0), 0xAFFFFFFF & resources.getColor(R.color.meter_battery_charge_1),
		        0xAFFFFFFF & resources.getColor(R.color.meter_battery_charge_2), 0xAFFFFFFF & resources.getColor(R.color.meter_battery_charge_3),
		        0xAFFFFFFF & resources.getColor(R.color.meter_battery_charge_4) };

		processorBaseColor = resources.getColor(R.color.meter_processor_base);
		// Holds six entries, and the last is the base color again, so code that cycles by array
		// length reaches the base color in every sixth slot.
		processorAppColors = new int[] { resources.getColor(R.color.meter_processor_app_1), resources.getColor(R.color.meter_processor_app_2),
		        resources.getColor(R.color.meter_processor_app_3), resources.getColor(R.color.meter_processor_app_4), resources.getColor(R.color.meter_processor_app_5),
		        resources.getColor(R.color.meter_processor_base) };
	}

	private static MeterColors instance;

	/**
	 * The check and the creation share no lock. Every call after the first returns the same
	 * instance, whatever context it passes.
	 */
	public static MeterColors getInstance(Context context) {
		if (instance == null) {
			instance = new MeterColors(context);
		}
		return instance;
	}
}
