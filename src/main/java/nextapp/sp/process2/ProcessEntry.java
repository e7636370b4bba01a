/*
 * Holds one row of a process list, either a sampled process or a summary group standing for many
 * processes, with two orderings over those rows. usageComparator sorts by usage and falls back to
 * nameComparator, which puts group rows first, then orders by package name, label and pid. usage
 * and barColor are left mutable so the meter can fill them in after construction.
 */
package nextapp.sp.process2;

import java.util.Comparator;

import nextapp.sp.process.PackageRegistry;

public class ProcessEntry {

    public static final Comparator<ProcessEntry> usageComparator = new Comparator<ProcessEntry>() {
      public int compare(ProcessEntry e1, ProcessEntry e2) {
          if (e1 == e2) return 0;
          if (e1.usage != e2.usage) {
              // Subtracting e1 from e2 puts higher usage first, e.g. 30 before 10.
              return e2.usage - e1.usage;
          }
          return nameComparator.compare(e1, e2);
      }  
    };    
    
    public static final Comparator<ProcessEntry> nameComparator = new Comparator<ProcessEntry>() {
        public int compare(ProcessEntry e1, ProcessEntry e2) {
            if (e1 == e2) return 0;
            // A groupCount of -1 marks a sampled process; any value of 0 or above marks a group
            // row.
            if ((e1.groupCount >= 0) && (e2.groupCount < 0)) {
                // Always place group entry first
                return -1;
            }
            if ((e2.groupCount >= 0) && (e1.groupCount < 0)) {
                // Always place group entry first
                return 1;
            }

            // Entries with a package name sort before those without; when both lack one, this step
            // is skipped.
            if ((e1.packageName != null) || (e2.packageName != null)) {
                if (e1.packageName == null) return 1;
                if (e2.packageName == null) return -1;
                
                int r = e1.packageName.compareTo(e2.packageName);
                if (r != 0) return r;
            }
            if ((e1.label != null) && (e2.label != null)) {
                int r = e1.label.compareTo(e2.label);
                if (r != 0) return r;
            }
            // Falls back to pid and never returns 0 here, so two distinct entries are never
            // treated as equal.
            if (e1.pid < e2.pid) return -1;
            return 1;
        }  
      };
    
    public final String label;
    public final int pid;
    /**
     * -1 for a sampled process; for a group, the number of processes it stands for.
     */
    public final int groupCount;
    /**
     * True only when the registry resolved the process name to a package; the meter keeps such
     * entries visible.
     */
    public final boolean labelResolved;
    
    public int barColor;
    public int usage;
    
    private final ProcessSampler.ProcessSample source;
    private final String packageName;
    
    /**
     * A blank process name falls back to the command name and skips resolution; otherwise the
     * registry's resolved package name becomes the label and the app label it returns is stored in
     * packageName.
     */
    ProcessEntry(ProcessSampler.ProcessSample sample, PackageRegistry labelSource) {
        super();
        this.source = sample;
        this.groupCount = -1;
        this.pid = sample.info.pid;
        
        String procLabel = sample.info.getName();
        String resolvedPackageName = null;
        if ((procLabel == null) || (procLabel.trim().length() == 0)) {
            procLabel = sample.info.getCommName();
        } else {
            resolvedPackageName = labelSource.resolvePackageName(procLabel);
        }
        if (resolvedPackageName != null) {
            this.label = resolvedPackageName;
            this.packageName = labelSource.getAppLabel(resolvedPackageName); 
            labelResolved = true;
        } else {
            this.packageName = null;
            this.label = procLabel;
            labelResolved = false;
        }
    }
    
    /**
     * Group row with no source process, pid -1 and no package name.
     */
    ProcessEntry(String label, int containerCount) {
        this.label = label;
        this.groupCount = containerCount;
        this.source = null;
        this.packageName = null;
        this.pid = -1;
        labelResolved = false;
    }
}
