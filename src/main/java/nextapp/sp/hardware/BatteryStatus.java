/*
 * Holds a process-wide snapshot of battery, charger, sensor and Wi-Fi readings in unsynchronized
 * static fields that callers fill and then read. updateFromIntent takes battery broadcast extras,
 * updateFromBatteryManager polls current and counter properties, recordSensorValue stores sensor
 * readings and updateWifi stores the network name. The two battery updaters share state: the
 * milliamp/microamp guess that updateFromBatteryManager makes also decides how updateFromIntent
 * scales max_charging_current. Call the BatteryManager update first if the charging current must
 * use the latest guess.
 */
package nextapp.sp.hardware;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.SensorEvent;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import nextapp.sp.R;

public final class BatteryStatus {
    
    /**
     * Percentage computed in updateFromIntent, 0 when the reported scale is 0.
     */
    public static int batteryLevel = 0;
    public static boolean plugged = false;
    public static float temperature = 0f;
    public static int voltage = 0;

    public static int maxChargingVoltage = 0;
    public static int maxChargingCurrent = 0;
    public static boolean invalidCharger = false;
    
    private static int currentAverage = 0;
    private static int currentNow = 0;
    private static int chargeCounter = 0;
    private static long energyCounter = 0L;
    private static int capacityRaw;
    private static boolean currentAverageValid = false;
    private static boolean currentSane = false;
    /**
     * Starts at 1, so two consecutive small valid readings are enough to reach the threshold of 3.
     */
    private static int currentSanityCount = 1;
    
    public static final Map<String,Float> sensorValues = new HashMap<String,Float>();
    public static String wifiSsid = null;
    public static boolean wifiSsidQuoted = false;
    
    public static int getBatteryCurrentMa() {
        // Prefers the average current when the last poll gave a usable one, otherwise the
        // instantaneous one, then divides by 1000; e.g. currentNow -1250000 gives -1250.
        int currMa = (currentAverageValid ? currentAverage : currentNow) / 1000;
        return currMa;
    }
    
    public static CharSequence getChargingVoltageText(Resources res) {
        // An unknown voltage gives an empty string here, while the current text below gives null
        // in the same case.
        if (maxChargingVoltage == 0) {
            return "";
        }
        return (maxChargingVoltage / 1000) + res.getString(R.string.live_status_battery_mv);
    }
    
    public static CharSequence getChargingCurrentText(Resources res) {
        if (maxChargingCurrent == 0) {
            return null;
        }
        return (maxChargingCurrent / 1000) + res.getString(R.string.live_status_battery_ma);
    }
    
    public static void updateFromIntent(Intent intent) {
        Bundle batteryInfo = intent.getExtras();
        int batteryScale = batteryInfo.getInt(BatteryManager.EXTRA_SCALE);
        int batteryRawLevel = Battery.filterLevel(batteryInfo.getInt(BatteryManager.EXTRA_LEVEL));
        // The extra is in tenths of a degree, so 287 becomes 28.7.
        BatteryStatus.temperature = (batteryInfo.getInt(BatteryManager.EXTRA_TEMPERATURE)) / 10f;
        BatteryStatus.plugged = batteryInfo.getInt(BatteryManager.EXTRA_PLUGGED) != 0;
        BatteryStatus.voltage = batteryInfo.getInt(BatteryManager.EXTRA_VOLTAGE);

        BatteryStatus.maxChargingVoltage = batteryInfo.getInt("max_charging_voltage", 0);
        int mcc = batteryInfo.getInt("max_charging_current", 0);
        // Uses the scale guess from the most recent updateFromBatteryManager call, so a small
        // value is multiplied by 1000 only once that method has judged readings to be milliamps.
        BatteryStatus.maxChargingCurrent = currentSane ? mcc * 1000 : mcc;
        BatteryStatus.invalidCharger = batteryInfo.getInt("invalid_charger", 0) != 0;
        
        if (batteryScale == 0) {
            BatteryStatus.batteryLevel = 0;
        } else {
            // Integer percentage of the scale, e.g. level 45 with scale 50 gives 90; the
            // zero-scale branch above avoids dividing by zero.
            BatteryStatus.batteryLevel = (batteryRawLevel * 100) / batteryScale;
        }
    }
    
    public static void recordSensorValue(SensorEvent event) {
        // Only the first value is kept; an event with no values records 0, and a later event from
        // a sensor with the same name overwrites it.
        float value = event.values.length > 0 ? event.values[0] : 0f;
        sensorValues.put(event.sensor.getName(), value);
    }
    
    public static void updateWifi(WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            wifiSsid = null;
            wifiSsidQuoted = false;
            return;
        }
        
        String ssid = wifiInfo.getSSID();
        // Only a name wrapped in a double quote at both ends is unwrapped, so "\"Home\"" is stored
        // as Home with wifiSsidQuoted true; a lone quote character is kept as is.
        if (ssid != null && 
                ssid.length() >= 2 && 
                ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
            
                ssid = ssid.substring(1, ssid.length() - 1);
                wifiSsidQuoted = true;
        } else {
            wifiSsidQuoted = false;
        }
        
        wifiSsid = ssid;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void updateFromBatteryManager(BatteryManager batteryManager) {        
        int ca = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
        int cn = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        // 0 and Integer.MIN_VALUE are both treated as no reading.
        currentAverageValid = ca != 0 && ca != Integer.MIN_VALUE;
        boolean currentValid = cn != 0 && cn != Integer.MIN_VALUE;
        // Invalid readings leave the count unchanged; a valid reading of 5000 or more in magnitude
        // resets it to 0, after which three more small readings are needed.
        if (currentValid) {
	        if (Math.abs(cn) < 5000) {
	            currentSanityCount++;
	        } else {
	            currentSanityCount = 0;
	        }
        }
        
        // Repeated small readings suggest milliamps; scale them up by 1000
        currentSane = currentSanityCount >= 3;
        
        // e.g. with the count starting at 1, a reading of 850 leaves the count at 2 and stores 850
        // raw; a second 850 brings it to 3 and stores 850000.
        currentNow = currentSane ? cn * 1000 : cn;
        currentAverage = currentSane ? ca * 1000 : ca;
        chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        capacityRaw = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
        energyCounter = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
