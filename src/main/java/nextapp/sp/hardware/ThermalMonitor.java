/*
 * Discovers thermal zones under /sys/devices/virtual/thermal through a pooled root or user shell,
 * then refreshes their temperatures with a second shell loop. load builds an unmodifiable map
 * keyed by the full zone path, and updateTemperatures looks up each echoed path in that map and
 * writes normalized readings into the same ThermalZone objects. load must therefore run first, and
 * zones that appear only later are ignored. Both loops read the output as pairs of lines, a path
 * followed by a value, and drop stderr.
 */
package nextapp.sp.hardware;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nextapp.sp.AppConstants;
import nextapp.shell.InteractiveShell;
import nextapp.shell.ShellPool;
import nextapp.shell.ShellType;
import nextapp.sp.util.NaturalOrderComparator;

public class ThermalMonitor {
    
    /**
     * Passed to execReader so that stderr lines are consumed and thrown away instead of mixing
     * into the paired stdout.
     */
    private static class NullOutputListener implements InteractiveShell.StderrProcessor {
        @Override
        public void process(String line) {
        }
    }
    
    public static class ThermalZone {
        /**
         * Stays 0 until updateTemperatures writes it; only the enclosing class sets it.
         */
        private int temperature;
        
        public final String name;
        public final String type;
        
        private ThermalZone(String name, String type) {
            this.type = type;
            
            // Keeps only the last path component, so ".../thermal/thermal_zone3" becomes
            // "thermal_zone3"; the map key stays the full path.
            int index = name.lastIndexOf('/');
            if (index != -1) {
                name = name.substring(index + 1);
            }
            this.name = name;
        }

        public int getTemperature() {
            return temperature;
        }

        @Override
        public String toString() {
            return "Sensor:" + name + "[" + type + "]:" + temperature;
        }
    }
    
    /**
     * Brings readings to tenths of a unit whatever their scale: 45000, 4500, 450 and 45 all become
     * 450. The thresholds are strict, so exactly 10000 uses divisor 100 and gives 1000, and zero
     * or negative values are just multiplied by 10.
     */
    private static int normalize(int t) {
        int divisor;
        if (t > 10000) {
            divisor = 1000;
        } else if (t > 1000) {
            divisor = 100;
        } else if (t > 100) {
            divisor = 10;
        } else {
            divisor = 1;
        }
       
        t *= 10;
        t /= divisor;
        return t;
    }
    
    public static ThermalMonitor create(Context context, boolean root) {
        ThermalMonitor thermalMonitor = new ThermalMonitor(context, root ? ShellType.ROOT : ShellType.USER);
        thermalMonitor.load();
        
        // Returns null when no zone was found; a partial listing that found at least one zone
        // still yields a monitor.
        if (thermalMonitor.sensors == null || thermalMonitor.sensors.size() == 0) {
            return null;
        }
        
        return thermalMonitor;
    }
    
    private Map<String, ThermalZone> sensors;
    private final Context context;
    private final ShellType shellType;
    
    public ThermalMonitor(Context context, ShellType shellType) {
        this.context = context;
        this.shellType = shellType;
    }
    
    /**
     * Returns a fresh list in natural path order, or null before load; the zone objects are
     * shared, so later temperature updates show through.
     */
    public List<ThermalZone> getSensors() {
        if (sensors == null) {
            return null;
        }
        return new ArrayList<ThermalZone>(sensors.values());
    }
    
    public void load() {
        // Natural ordering places thermal_zone10 after thermal_zone2, where plain string order
        // would put it before.
        Map<String, ThermalZone> m = new TreeMap<String, ThermalZone>(new NaturalOrderComparator());
        
        InteractiveShell shell = null;
        BufferedReader in = null;
        // Set on any read or close failure, so the shell is released with the discard flag.
        boolean ff = false;
        try {
            shell = ShellPool.acquire(context, shellType);
            in = shell.execReader("for D in /sys/devices/virtual/thermal/thermal_zone*; do echo $D; cat $D/type; done",
                    new NullOutputListener());
            String name;
            String type;
            while ((name = in.readLine()) != null) {
                type = in.readLine();
                if (type == null) {
                    // A zone path without a following type line ends the listing.
                    break;
                }
                ThermalZone at = new ThermalZone(name, type);
                m.put(name, at);
            }
        } catch (IOException e) {
            ff = true;
            Log.w(AppConstants.TAG, "Failed to perform thermal query.", e);
        } catch (RuntimeException e) {
            ff = true;
            Log.w(AppConstants.TAG, "Failed to perform thermal query.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ff = true;
                    Log.w(AppConstants.TAG, "Failed to perform thermal query.", e);
                }
            }
            try {
                if (shell != null) {
                    ShellPool.release(context, shell, ff);
                }
            } catch (IOException e) {
                Log.w(AppConstants.TAG, "Unable to close shell.", e);
            }
        }
        
        // Published even after a failure, holding whatever zones were read before it.
        sensors = Collections.unmodifiableMap(m);
    }
    
    public void updateTemperatures() {
        // Without a prior load there are no zones to match, so no shell is acquired.
        if (sensors == null) {
            return;
        }
        
        InteractiveShell shell = null;
        BufferedReader in = null;
        boolean ff = false;
        try {
            shell = ShellPool.acquire(context, shellType);
            in = shell.execReader("for D in /sys/devices/virtual/thermal/thermal_zone*; do echo $D; cat $D/temp; done",
                    new NullOutputListener());
            String name;
            String tempString;
            int temp;
            ThermalZone at;
            while ((name = in.readLine()) != null) {
                tempString = in.readLine();
                if (tempString == null) {
                    break;
                }
                
                try {
                    // Paths missing from the map are skipped, and an unparsable value skips only
                    // that zone, which keeps its previous temperature.
                    at = sensors.get(name);
                    if (at != null) {
                        temp = Integer.parseInt(tempString);
                        at.temperature = normalize(temp);
                    }
                } catch (NumberFormatException e) {
                    // Ignore the sensor.
                }
            }
        } catch (IOException e) {
            ff = true;
            Log.w(AppConstants.TAG, "Failed to perform thermal query.", e);
        } catch (RuntimeException e) {
            ff = true;
            Log.w(AppConstants.TAG, "Failed to perform thermal query.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ff = true;
                    Log.w(AppConstants.TAG, "Failed to perform thermal query.", e);
                }
            }
            // Release failures are logged and not rethrown, so callers never see an exception from
            // this method.
            try {
                if (shell != null) {
                    ShellPool.release(context, shell, ff);
                }
            } catch (IOException e) {
                Log.w(AppConstants.TAG, "Unable to close shell.", e);
            }
        }
    }
    
    @Override
    public String toString() {
        return "Thermal{" + (sensors == null ? "X" : sensors.values()) + "}";
    }
}
