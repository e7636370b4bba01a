/*
 * Turns the latest ProcessSampler snapshot into the list a process meter shows. getEntries wraps
 * each sample in an entry, keeps or folds it by the display mode and pid filter, adds one summary
 * row for the folded processes, sorts by usage to hand out bar colours to the busiest rows, and
 * finally re-sorts by name if that sort mode is set. The three setters only store settings read by
 * the next getEntries call.
 */
package nextapp.sp.process2;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.sp.R;
import nextapp.sp.AppPreferences;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.util.Util;

public class ProcessMeter {

    private final Resources resources;
    private final PackageRegistry labelSource;
    
    /**
     * Colours for the three busiest rows, in order; later rows with usage get otherColor.
     */
    private final int[] barColors;
    private final int otherColor;
    private final int selfColor;
    
    private AppPreferences.ProcessDisplayMode systemFilter = AppPreferences.ProcessDisplayMode.HIDE_SYSTEM;
    private AppPreferences.SortMode sortMode = AppPreferences.SortMode.CONSUMPTION;
    /**
     * -1 means no pid is singled out.
     */
    private int pidFilter = -1;
    
    public ProcessMeter(Context context, PackageRegistry labelSource) {
        super();
        resources = context.getResources();
        this.labelSource = labelSource;
        
        barColors = new int[] {
                resources.getColor(R.color.meter_process_activity_0),
                resources.getColor(R.color.meter_process_activity_1),
                resources.getColor(R.color.meter_process_activity_2)};
        otherColor = resources.getColor(R.color.meter_process_activity_other);
        selfColor = resources.getColor(R.color.meter_process_activity_self);
    }
    
    public List<ProcessEntry> getEntries() {
        List<ProcessSampler.ProcessSample> samples = ProcessSampler.getSamples();
        // False only in SHOW_SYSTEM mode, where every sample is listed and no summary row is
        // built.
        boolean showSystem = systemFilter != AppPreferences.ProcessDisplayMode.SHOW_SYSTEM;
        List<ProcessEntry> entries = new ArrayList<ProcessEntry>(samples.size());
        int inactiveGroupCount = 0;
        int inactiveGroupUsage = 0;
        for (ProcessSampler.ProcessSample sample : samples) {
            ProcessEntry entry = new ProcessEntry(sample, labelSource);
            // The filtered pid is checked first, then mode and resolution; in HIDE_SYSTEM an
            // unresolved process is folded whatever its rate, while in other modes one with a rate
            // of 5 or more stays listed.
            if ((pidFilter >= 0) && (sample.info.pid == pidFilter)) {
                // Filtered process is always listed
            } else if (!showSystem || (entry.labelResolved)
                    || ((sample.rate >= 5) && (systemFilter != AppPreferences.ProcessDisplayMode.HIDE_SYSTEM))) {
                // Normal entries              
            } else {
                inactiveGroupCount++;
                // Folded rates add up into the summary row, so rates 2, 1 and 0 give a row with
                // usage 3 standing for three processes.
                inactiveGroupUsage += sample.rate;
                continue;
            }
            entry.usage = sample.rate;
            entries.add(entry);
        }
        
        // Add inactive summary entry
        if (showSystem && (inactiveGroupCount > 0)) {
            String name;
            // The summary label depends on the mode.
            if (systemFilter == AppPreferences.ProcessDisplayMode.SHOW_ACTIVE_SYSTEM) {
                name = resources.getString(R.string.process_system_group_inactive);
            } else {
                name = resources.getString(R.string.process_system_group);
            }
            ProcessEntry inactiveEntry = new ProcessEntry(name, inactiveGroupCount);
            inactiveEntry.usage = inactiveGroupUsage;
            entries.add(inactiveEntry);
        }

        // Sort by rate of usage
        Collections.sort(entries, ProcessEntry.usageComparator);
        
        // Bar values
        int barIndex = 0;
        for (ProcessEntry entry : entries) {
            // Rows from the first zero usage onward get no colour and keep barColor 0.
            if (entry.usage == 0) break;
            int c;
            // The row labelled with this app's package gets selfColor and does not use up one of
            // the three ranked colours.
            if (Util.equalsNullSafe("nextapp.sp", entry.label)) {
                c = selfColor;
            } else if (barIndex < barColors.length) {
                c = barColors[barIndex++];
            } else {
                c = otherColor;
            }
            entry.barColor = c; 
        }
        
        // Name sorting comes last so colours still reflect usage rank.
        if (sortMode == AppPreferences.SortMode.NAME) {
            Collections.sort(entries, ProcessEntry.nameComparator);
        }
        
        return entries;        
    }
    
    public void setPidFilter(int pidFilter) {
        this.pidFilter = pidFilter;
    }
    
    public void setSystemFilter(AppPreferences.ProcessDisplayMode systemFilter) {
        this.systemFilter = systemFilter;
    }
    
    public void setSortMode(AppPreferences.SortMode sortMode) {
        this.sortMode = sortMode;
    }
}
