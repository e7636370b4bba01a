/*
 * Parses mount table lines, as found in /proc/mounts, into entries of device, mount point,
 * filesystem type and options. A table is built once from a ReaderSource, keeping entries in file
 * order and also indexed by mount point; both views are unmodifiable. getInstance lazily creates a
 * shared table from /proc/mounts and initialize replaces it, so callers see a fresh reading only
 * after initialize runs again.
 */
package nextapp.sp.storage;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import nextapp.sp.AppConstants;
import nextapp.sp.util.Util;

public class MountTable {

    /**
     * Lets a table be built from any text source, for example a string reader in place of
     * /proc/mounts.
     */
    public interface ReaderSource {
        
        public Reader open() throws IOException;
    }
    
    /**
     * Fields are set only by parseLine in the enclosing table, so an entry does not change once
     * built.
     */
    public static class MountEntry implements Comparable<Object> {
        private String device;
        private String mountPoint;
        private String fsType;
        
        private String options;
        /**
         * Null when the line had no options field.
         */
        private Map<String, String> optionMap;
        
        private MountEntry() {
            super();
        }
        
        /**
         * Splits "rw,relatime,mode=755" into rw and relatime mapped to null and mode mapped to
         * "755"; a repeated key keeps its last value.
         */
        private void parseOptions(String options) {
            this.options = options;
            Map<String, String> m = new HashMap<String, String>();
            StringTokenizer st = new StringTokenizer(this.options, ",");
            while (st.hasMoreTokens()) {
                String nv = st.nextToken();
                int p = nv.indexOf("=");
                if (p == -1) {
                    m.put(nv.trim(), null);
                } else {
                    m.put(nv.substring(0, p).trim(), nv.substring(p + 1).trim());
                }
            }
            optionMap = Collections.unmodifiableMap(m);
        }
        
        public String getOptions() {
            return options;
        }
        
        /**
         * Tests the key only, so flags with no value count.
         */
        public boolean hasOption(String option) {
            return optionMap != null && optionMap.containsKey(option);
        }
        
        public String getDevice() {
            return device;
        }
        
        public String getFsType() {
            return fsType;
        }
        
        public String getMountPoint() {
            return mountPoint;
        }
        
        public boolean isReadOnly() {
            return hasOption("ro");
        }
        
        public boolean isWritable() {
            // Asks the filesystem at call time, independent of the ro option.
            return new File(mountPoint).canWrite();
        }
        
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof MountEntry)) return false;
            MountEntry other = (MountEntry) object;
            // Options are not compared, so two entries differing only in options are equal.
            if (!Util.equalsNullSafe(this.device, other.device)) return false;
            if (!Util.equalsNullSafe(this.fsType, other.fsType)) return false;
            if (!Util.equalsNullSafe(this.mountPoint, other.mountPoint)) return false;
            return true;
        }
        
        /**
         * Based on mount point alone, which equal entries share, so it agrees with equals.
         */
        public int hashCode() {
            if (mountPoint != null) {
                return mountPoint.hashCode();
            }
            return 0;
        }

        /**
         * Orders by mount point, then filesystem type, then by the difference of hash codes.
         */
        public int compareTo(Object object) {
            if (!(object instanceof MountEntry)) {
                return hashCode() - object.hashCode();
            }
            MountEntry other = (MountEntry) object;
            if (this.mountPoint != null) {
                int r = this.mountPoint.compareTo(other.mountPoint);
                if (r != 0) return r;
            }
            if (this.fsType != null) {
                int r = this.fsType.compareTo(other.fsType);
                if (r != 0) return r;
            }
            return hashCode() - other.hashCode();
        }
        
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(device);
            b.append("; ");
            b.append(mountPoint);
            b.append("; ");
            b.append(fsType);
            b.append("; ");
            b.append(options);
            return b.toString();
        }
    }
    
    private final Map<String, MountEntry> mountsByPoint;
    private final List<MountEntry> mounts;
    
    private static MountTable instance;
    
    private static final Set<String> systemMountPoints;
    static {
        Set<String> s = new LinkedHashSet<String>();
        s.add("/");
        s.add("/system");
        systemMountPoints = Collections.unmodifiableSet(s);
    }
    
    /**
     * The first call reads /proc/mounts; later calls return the same table until initialize is
     * called.
     */
    public static MountTable getInstance() {
        synchronized (MountTable.class) {
            if (instance == null) {
                initialize();
            }
            return instance;
        }
    }
    
    /**
     * Tokens are split on whitespace: a line needs device, mount point and type or it yields null
     * and is skipped; a fourth token, if present, becomes the options, and any further tokens are
     * ignored.
     */
    private MountEntry parseLine(String line) {
        StringTokenizer st = new StringTokenizer(line);
        MountEntry entry = new MountEntry();
        
        if (!st.hasMoreTokens()) return null;
        entry.device = st.nextToken();
        
        if (!st.hasMoreTokens()) return null;
        entry.mountPoint = st.nextToken();
        
        if (!st.hasMoreTokens()) return null;
        entry.fsType = st.nextToken();
        
        if (!st.hasMoreTokens()) return entry;
        
        entry.parseOptions(st.nextToken());
        return entry;
    }
    
    public MountTable(ReaderSource readerSource) {
        super();
        
        Map<String, MountEntry> m = new HashMap<String, MountEntry>();
        List<MountEntry> mountsList = new ArrayList<MountEntry>();
        BufferedReader r = null;
        try {
            Reader rr = readerSource.open();
            if (rr instanceof BufferedReader) {
                r = (BufferedReader) rr;
            } else {
                r = new BufferedReader(rr);
            }
            
            String line;
            while ((line = r.readLine()) != null) {
                MountEntry entry = parseLine(line);
                if (entry == null) continue;

                mountsList.add(entry);
            }
            
            // A mount point listed twice maps to its later line, while the list keeps both.
            for (MountEntry mountEntry : mountsList) {
                m.put(mountEntry.getMountPoint(), mountEntry);
            }
        } catch (IOException ioe) {
            // Use empty map
            m = Collections.emptyMap();
            // On a read failure the index is emptied but the list keeps any lines already parsed.
            Log.w(AppConstants.LOG_TAG, "Error querying /proc/mounts.", ioe);
            
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ioe) {
                    Log.w(AppConstants.LOG_TAG, "Error querying /proc/stat.", ioe );
                }
            }
        }
        
        mountsByPoint = Collections.unmodifiableMap(m);
        mounts = Collections.unmodifiableList(mountsList);
    }
    
    private static final File mountsFile = new File("/proc/mounts");
    
    /**
     * Default source used by initialize for the shared instance.
     */
    private static final ReaderSource readerSource = new ReaderSource() {
        
        public Reader open() throws FileNotFoundException {
            return new FileReader(mountsFile);
        }
    };

    public static void initialize() {
        synchronized (MountTable.class) {
            instance = new MountTable(readerSource);
        }
    }
    
    /**
     * Returns null for a path that is not itself a mount point, even if it lies under one.
     */
    public MountEntry getMount(String mountPoint) {
        return mountsByPoint.get(mountPoint);
    }
    
    public Collection<MountEntry> getMounts() {
        return mounts;
    }
    
    @Override
    public String toString() {
        // One line per entry in file order, each as device; mount point; type; options.
        StringBuilder b = new StringBuilder();
        for (MountEntry e : mounts) {
            b.append(e.toString());
            b.append('\n');
        }
        return b.toString();
    }
}
