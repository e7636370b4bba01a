/*
 * Runs `dumpsys batterystats --checkin` through a pooled user shell and hands each output line to
 * a parser chosen by the line's fourth comma-separated field. It keeps those parsers so they can
 * be looked up by that field. getInstance shares one instance across callers under the class lock,
 * and rebuilds it once it is older than the age the caller passes. The constructor releases the
 * shell on its success path and on its failure paths, setting the discard flag when reading fails
 * or the reader cannot be closed.
 */
package nextapp.sp.battery;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.process.PowerCategory;
import nextapp.shell.InteractiveShell;
import nextapp.shell.ShellPool;
import nextapp.shell.ShellType;
import nextapp.sp.util.DeviceFeatures;

/**
 * Reads and parses and provides battery statistics.
 */
public class BatteryStats {
    
    private static BatteryStats instance;
    private static final Set<String> overcountedKeys;
    private static long loadTime;
    
    static {
        // isCountable returns false only for this one category code and true for every other key,
        // including null.
        overcountedKeys = Collections.singleton(PowerCategory.OVERCOUNTED.code);
    }
    
    public static BatteryStats getInstance(Context context, long age) throws IOException {
        synchronized (BatteryStats.class) {
            long now = System.currentTimeMillis();
            // Reloads when nothing is cached or the cached load is at least `age` ms old; with age
            // 60000, a load at t=1000 and a call at t=50000 gives 1000 <= -10000, so the cached
            // instance is kept, while an age of 0 or less forces a reload on every call.
            if (instance == null || loadTime <= now - age) {
                instance = new BatteryStats(context);
                loadTime = now;
            }
            return instance;
        }
    }
    
    public static boolean isCountable(String key) {
        return !overcountedKeys.contains(key);
    }
    
    private final Map<String, BatteryStatsItem> parsers = new HashMap<>();
    
    /**
     * Line count for parsed results.
     */
    public final int lineCount;
    
    private BatteryStats(Context context) throws IOException {
        InteractiveShell shell = ShellPool.acquire(context, ShellType.USER);
        BufferedReader in = null;
        int lc = 0;
        boolean discard = true;
        try {
            final String cmd;
            // On SDK 23 and later the command also passes --charged.
            if (DeviceFeatures.sdkVersion >= 23) {
                cmd = "dumpsys batterystats --checkin --charged ";  
            } else {
                cmd = "dumpsys batterystats --checkin";
            }
            in = shell.execReader(cmd);
            String line;
            while ((line = in.readLine()) != null) {
                processLine(line);
                lc++;
            }
        } catch (Throwable t) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // The shell is discarded below in any case.
                } catch (Throwable e) {
                    ShellPool.release(context, shell, true);
                    throw e;
                }
            }
            ShellPool.release(context, shell, true);
            throw t;
        }
        
        // The shell is kept only if the reader closes cleanly; a null reader has nothing to close.
        if (in != null) {
            try {
                in.close();
                discard = false;
            } catch (IOException e) {
                // A reader that fails to close leaves the shell to be discarded.
            } catch (Throwable e) {
                ShellPool.release(context, shell, false);
                throw e;
            }
        } else {
            discard = false;
        }
        ShellPool.release(context, shell, discard);
        
        // Counts every line read, including lines that no parser accepted.
        lineCount = lc;
    }
    
    /**
     * Returns the text between the third and fourth commas, so "9,0,l,pwi,1,2" yields "pwi";
     * returns null if a quote comes before the fourth comma or the line has fewer than four
     * commas.
     */
    private String parseIdentifier(String line) {
        int length = line.length();
        int comma = 0;
        int start = 0;
        for (int i = 0; i < length; i++) {
            char c = line.charAt(i);
            if (c == '"') {
                Log.d(AppConstants.TAG, "Invalid batterystats line, failed to find identifier before quoted section: " + line);
                return null;
            }
            if (c == ',') {
                comma++;
                
                if (comma == 3) {
                    start = i + 1;
                }
                if (comma == 4) {
                    return line.substring(start, i);
                }
            }
        }
        
        Log.d(AppConstants.TAG, "Invalid batterystats line, failed to find identifier: " + line);
        return null;
    }

    private void processLine(String line) {
        String identifier = parseIdentifier(line);
        // A null identifier finds nothing in the map and the factory returns null for it, so such
        // lines are skipped.
        BatteryStatsItem parser = parsers.get(identifier);
        if (parser == null) {
            // Only supported identifiers are cached; an unknown identifier goes back to the
            // factory on every line that carries it.
            parser = BatteryStatsFactory.create(identifier);
            if (parser != null) {
                parsers.put(identifier, parser);
            }
        }
        
        if (parser != null) {
            parser.parseLine(line);
        }
    }
    
    /**
     * Returns null for an identifier that never appeared in the output or has no parser.
     */
    public BatteryStatsItem getParser(String name) {
        return parsers.get(name);
    }
}
