/*
 * Supplies the MountTable used for mount lookups. On SDK 18 and later it reads /proc/mounts
 * through an InteractiveShell and caches the table only if it has entries. Before SDK 18, or until
 * a table is cached, MountTable.getInstance() is returned. All three methods synchronize on the
 * class, which guards cachedShell.
 */
package nextapp.shell;

import java.io.IOException;
import java.io.Reader;

import nextapp.sp.storage.MountTable;
import nextapp.sp.util.DeviceFeatures;

public final class ShellProvider {
    private static MountTable cachedShell = null;
    
    /**
     * Never starts detection itself; it sees the shell's table only after getShell(shell) or
     * detectMounts has cached one.
     */
    public static MountTable getShell() {
        synchronized (ShellProvider.class) {
            if (DeviceFeatures.sdkVersion < 18) {
                return MountTable.getInstance();
            }
            
            if (cachedShell == null) {
                return MountTable.getInstance();
            }
            
            return cachedShell;
        }
    }
    
    public static MountTable getShell(InteractiveShell shell) {
        synchronized (ShellProvider.class) {
            if (DeviceFeatures.sdkVersion < 18) {
                return MountTable.getInstance();
            }
            
            if (cachedShell == null) {
                detectMounts(shell);
                
                if (cachedShell == null) {
                    // We couldn't find anything
                    return MountTable.getInstance();
                }
            }
            return cachedShell;
        }
    }
    
    /**
     * An empty result is not cached, so the next getShell(shell) tries again; before SDK 18 only
     * MountTable.initialize() runs.
     */
    public static void detectMounts(final InteractiveShell shell) {
        synchronized (ShellProvider.class) {
            if (DeviceFeatures.sdkVersion < 18) {
                MountTable.initialize();
                return;
            }
            
            MountTable.ReaderSource readerSource = new MountTable.ReaderSource(){
                @Override
                public Reader open() throws IOException {
                    return shell.execReader("cat /proc/mounts");
                }
            };
            
            MountTable shellTable = new MountTable(readerSource);
            if (shellTable.getMounts().size() > 0) {
                // Found mounts through the shell -- cache this table.
                cachedShell = shellTable;
            }
        }
    }
    

}
