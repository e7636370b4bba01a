/*
 * Enumerates power-consumption categories. Each one carries a short code, label, icon and
 * description resources, and a POWER_RESOURCE ProcessKey built from the code. A static map lets
 * fromKey turn such a key back into its category.
 */
package nextapp.sp.process;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.R;

public enum PowerCategory {
	OVERCOUNTED("over", R.string.powerconsumption_label_over, R.drawable.ic_consbox_over, R.string.powerconsumption_desc_over), 
	IDLE("idle", R.string.powerconsumption_label_idle, R.drawable.ic_consbox_idle, R.string.powerconsumption_desc_idle), 
	SCREEN("scrn", R.string.powerconsumption_label_display, R.drawable.ic_consbox_display, R.string.powerconsumption_desc_display), 
	CELL("cell", R.string.powerconsumption_label_cell, R.drawable.ic_consbox_cell, R.string.powerconsumption_desc_cell), 
	WIFI("wifi", R.string.powerconsumption_label_wifi, R.drawable.ic_consbox_wifi, R.string.powerconsumption_desc_wifi), 
	BLUETOOTH("blue", R.string.powerconsumption_label_bluetooth, R.drawable.ic_consbox_bluetooth, R.string.powerconsumption_desc_bluetooth), 
	UNACCOUNTED("unacc", R.string.powerconsumption_label_unacc, R.drawable.ic_consbox_unacc, R.string.powerconsumption_desc_unacc), 
	PHONE("phone", R.string.powerconsumption_label_phone, R.drawable.ic_consbox_phone, R.string.powerconsumption_desc_phone);

	public final String code;
	public final int labelRes;
	public final int iconRes;
	public final int descRes;
	public final ProcessKey key;

	private static final Map<ProcessKey, PowerCategory> BY_KEY;

	private PowerCategory(String code, int labelRes, int iconRes, int descRes) {
		this.code = code;
		this.labelRes = labelRes;
		this.iconRes = iconRes;
		this.descRes = descRes;
		// The key is compared by type and code, so codes must stay distinct; otherwise a later
		// constant would replace an earlier one in BY_KEY.
		this.key = new ProcessKey(ProcessType.POWER_RESOURCE, code);
	}

	static {
		// Built in the static block because every enum constant already exists by the time it
		// runs.
		Map<ProcessKey, PowerCategory> byKey = new HashMap<ProcessKey, PowerCategory>();
		for (PowerCategory s : PowerCategory.values()) {
			byKey.put(s.key, s);
		}
		BY_KEY = Collections.unmodifiableMap(byKey);
	}

	/**
	 * Returns null for keys of any other ProcessType or with an unknown code.
	 */
	public static PowerCategory fromKey(ProcessKey processKey) {
		return BY_KEY.get(processKey);
	}

}
