/*
 * Stops or restarts other apps' processes, either through ActivityManager or by writing commands
 * to a root shell started with su. Package names are checked against a dotted identifier pattern
 * before use. Bulk restarts skip this app and a small protected set. The shell methods write one
 * command and then exit, wait for su, and treat exit code 255 as failure.
 */
package nextapp.sp.apps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;
import nextapp.sp.hardware.ProcessEntry;

public class ProcessKiller {
    
    /**
     * Matches dotted segments, each starting with a letter, '_' or '$' and followed by letters,
     * digits, '_' or '$'; for example, "com.example.app" fits.
     */
    private static final Pattern PACKAGE_NAME_PATTERN = 
        Pattern.compile("([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*");

    /**
     * Packages that restartInactivePackages skips.
     */
    private static final Set<String> PROTECTED_PACKAGES;
    
    static {
        Set<String> s = new HashSet<String>();
        s.add("com.motorola.usb");
        PROTECTED_PACKAGES = Collections.unmodifiableSet(s);
    }
    
    private final ActivityManager activityManager;
    private final Context context;
    private final String ownPackageName;
    
    public ProcessKiller(Context context) {
        this.context = context;
        String pn = context.getPackageName();
        // Stored as an empty string when null, so the equals check in restartInactivePackages
        // always has a non-null receiver.
        this.ownPackageName = pn == null ? "" : pn;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Uses find, so it succeeds when any part of the text fits the pattern: "a b" passes because
     * "a" matches. An empty string fails, since a match needs at least one character. Rejected
     * names are logged at debug level.
     */
    public static boolean isValidPackageName(String packageName) {
        Matcher matcher = PACKAGE_NAME_PATTERN.matcher(packageName);
        boolean valid = matcher.find();
        if (!valid) {
            Log.d(AppConstants.LOG_TAG, "Invalid package name: \"" + packageName + "\"");
        }
        return valid;
    }

    /**
     * Restarts each listed process whose name is an installed package, other than this app and
     * protected packages. It returns how many restartPackage calls were made, whatever each call
     * returned.
     */
    public int restartInactivePackages() {
        Map<String, PackageInfo> packageInfoCache = ArchiveManager.getInstalledPackageMap(context, true);
        
        int count = 0;
        for (ProcessEntry processEntry : ProcessEntry.listProcesses(context, 3, 0)) {
            String packageName = processEntry.getName();
            if (ownPackageName.equals(packageName)) continue;
            if (PROTECTED_PACKAGES.contains(packageName)) continue;
            PackageInfo packageInfo = packageInfoCache.get(packageName);
            // Process names with no installed package entry are skipped.
            if (packageInfo == null) continue;
            restartPackage(packageName);
            count++;
        }
        return count;
    }
    
    // Returns false on known failure condition detection.  Failure could occur for other reasons.
    public boolean killPid(int pid, boolean forceKill) {
        // Sends kill, or kill -9 when forceKill is set, for the pid. An interrupt, an IO error or
        // a runtime error all leave success false.
        Process su = null;
        DataOutputStream suOut = null;
        boolean success = false;
        try {
            su = Runtime.getRuntime().exec("su");
            suOut = new DataOutputStream(su.getOutputStream());
            suOut.writeBytes(forceKill ? "kill -9 " + pid + "\n" : "kill " + pid + "\n");
            // Ending the shell lets waitFor return.
            suOut.writeBytes("exit\n");
            suOut.flush();
            try {
                su.waitFor();
                int exitValue = su.exitValue();
                success = exitValue != 255;
            } catch (InterruptedException ie2) {
                // Eat exit value, assume failure.
            }
        } catch (IOException ioe) {
            Log.w(AppConstants.LOG_TAG, "Failed to perform task kill for PID " + pid + ".", ioe);
        } catch (RuntimeException re) {
            Log.w(AppConstants.LOG_TAG, "Failed to perform task kill for PID " + pid + ".", re);
        } finally {
            if (suOut != null) {
                try {
                    suOut.close();
                } catch (IOException ioe) {
                    Log.w(AppConstants.LOG_TAG, "Unable to close process output stream.", ioe);
                }
            }
        }
        return success;
    }

    public boolean forceStopPackage(String packageName) {
        // The whole name must match, as it is passed to a root shell.
        if (!isValidPackageName(packageName) || !PACKAGE_NAME_PATTERN.matcher(packageName).matches()) return false;
        
        Process su = null;
        DataOutputStream suOut = null;
        boolean success = false;
        try {
            su = Runtime.getRuntime().exec("su");
            suOut = new DataOutputStream(su.getOutputStream());
            suOut.writeBytes("am force-stop " + packageName + "\n");
            suOut.writeBytes("exit\n");
            suOut.flush();
            try {
                su.waitFor();
                int exitValue = su.exitValue();
                success = exitValue != 255;
            } catch (InterruptedException ie2) {
                // Eat exit value, assume failure.
            }
        } catch (IOException ioe) {
            Log.w(AppConstants.LOG_TAG, "Failed to perform force-stop for process " + packageName + ".", ioe);
        } catch (RuntimeException re) {
            Log.w(AppConstants.LOG_TAG, "Failed to perform force-stop for process " + packageName + ".", re);
        } finally {
            if (suOut != null) {
                try {
                    suOut.close();
                } catch (IOException ioe) {
                    Log.w(AppConstants.LOG_TAG, "Unable to close process output stream.", ioe);
                }
            }
        }
        return success;
    }
    
    /**
     * Validates with find only, then makes the ActivityManager call. It returns false only when
     * validation fails and true once the call is made.
     */
    public boolean restartPackage(String packageName) {
        if (!isValidPackageName(packageName)) return false;
        activityManager.restartPackage(packageName);
        return true;
    }
}
