/*
 * Reads kernel facts from /proc. The uptime in milliseconds is read fresh on each call. The kernel
 * version is read once and cached, falling back to running uname -r in a user shell when
 * /proc/version gives nothing. After the first call the cached result is reused even if it is
 * null, and the unsynchronized cache fields may be filled by more than one thread.
 */
package nextapp.sp.hardware;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.shell.ShellProcess;
import nextapp.shell.ShellType;
import nextapp.sp.util.FileValueReader;

public final class KernelInfo {
    
    private static final Pattern UPTIME_PATTERN = Pattern.compile("(\\d+\\.?\\d*)");
    
    private static boolean kernelVersionLoaded = false;
    private static String kernelVersion;

    public static long getUptimeMillis() {
        String uptime = FileValueReader.readFirstLine("/proc/uptime");
        if (uptime == null) {
            // -1 means the file could not be read; 0 means it held no number.
            return -1L;
        }
        
        Matcher matcher = UPTIME_PATTERN.matcher(uptime);
        if (!matcher.find()) {
            return 0L;
        }
        
        // The first number in the file is uptime in seconds, e.g. 12345.67 becomes 12345670.
        return (long) (1000D * Double.parseDouble(matcher.group(1)));        
    }
    
    public static String getKernelVersion() {
        if (kernelVersionLoaded) {
            return kernelVersion;
        }
        
        kernelVersion = FileValueReader.readFirstLine("/proc/version");
        
        if (kernelVersion == null) {
            try {
                CharSequence uname = ShellProcess.runAndRead(ShellType.USER, "uname -r");
                if (uname != null) {
                    kernelVersion = uname.toString();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }

        // Set even when both sources failed, so later calls return null without trying again.
        kernelVersionLoaded = true;
        
        return kernelVersion;
    }

}
