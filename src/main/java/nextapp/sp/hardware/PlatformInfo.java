/*
 * Determines at class load the CPU architecture from the os.arch property and whether external
 * storage is removable. Architecture is an enum value, or null when the property is missing or
 * unrecognized. Removability is read through reflection from
 * Environment.isExternalStorageRemovable and stays true when that method is absent or the call
 * fails in any of the caught ways.
 */
package nextapp.sp.hardware;

import android.os.Environment;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nextapp.sp.AppConstants;

public final class PlatformInfo {
    
    public enum Architecture {
        ARM,
        ARM64,
        X86
    }

    public static final String OS_ARCH = System.getProperty("os.arch");
    public static Architecture architecture;
    public static final boolean externalStorageRemovable;
    
    static {
        if (OS_ARCH == null) {
            Log.w(AppConstants.LOG_TAG, "System property \"os.arch\" not provided.");
            architecture = null;
        } else {
            String normalizedArch = OS_ARCH.toLowerCase().trim();
            // e.g. "aarch64" maps to ARM64 and "armv7l" to ARM; the 64-bit prefixes are checked
            // first because they also start with "arm".
            if (normalizedArch.startsWith("arm64") || normalizedArch.startsWith("armv8") || normalizedArch.startsWith("aarch64")) {
                architecture = Architecture.ARM64;
            } else if (normalizedArch.startsWith("arm")) {
                architecture = Architecture.ARM;
            } else if (normalizedArch.startsWith("i") && normalizedArch.endsWith("86")) {
                architecture = Architecture.X86;
            } else {
                Log.w(AppConstants.LOG_TAG, "System property \"os.arch\" not successfully parsed: \"" + normalizedArch + "\", assuming ARM.");
                architecture = null;
            }
        }
        
        boolean ersx = true;
        
        try {
            Method isExternalMethod = Environment.class.getMethod("isExternalStorageRemovable");
            // Invoking on null works because the method is static; the result is unboxed into ersx
            // by the cast below.
            Object o = isExternalMethod.invoke(null);
            ersx = (Boolean) o;
        } catch (SecurityException e) {
            Log.w(AppConstants.LOG_TAG, "Unexpected exception.", e);
        } catch (NoSuchMethodException e) {
            // Method not available on this platform.
        } catch (IllegalArgumentException e) {
            Log.w(AppConstants.LOG_TAG, "Unexpected exception.", e);
        } catch (IllegalAccessException e) {
            Log.w(AppConstants.LOG_TAG, "Unexpected exception.", e);
        } catch (InvocationTargetException e) {
            Log.w(AppConstants.LOG_TAG, "Unexpected exception.", e);
        } catch (ClassCastException e) {
            Log.w(AppConstants.LOG_TAG, "Unexpected exception.", e);
        } catch (NullPointerException e) {
            Log.w(AppConstants.LOG_TAG, "Unexpected exception.", e);
        }
        
        externalStorageRemovable = ersx;
    }
    
    public static String describeArchitecture() {
        // e.g. "ARM64 (aarch64)", or "Indeterminate (x86_64)" when unrecognized.
        return (architecture == null ? "Indeterminate" : architecture.toString()) + " (" + PlatformInfo.OS_ARCH + ')';
    }
}
