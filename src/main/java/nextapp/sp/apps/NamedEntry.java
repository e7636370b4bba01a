/*
 * App list entry known only by package name plus a label that may be set later; it takes its icon
 * from ArchiveManager, reports version code -1 and counts as a system item.
 */
package nextapp.sp.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class NamedEntry implements Comparable, AppEntry {

    private final String packageName;
    private CharSequence label;
    
    NamedEntry(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Each side compares by its label when present and otherwise by its package name, e.g. an
     * entry labelled "Clock" against an unlabelled "com.a.b" compares "Clock" with "com.a.b".
     * There is no tie-breaker, so matching texts give 0.
     */
    public int compareLabels(NamedEntry a2) {
        String lhs, rhs;
        if (label == null || a2.label == null) {
            if (label != null) {
                lhs = String.valueOf(label);
                rhs = a2.packageName;
            } else if (a2.label != null) {
                lhs = packageName;
                rhs = String.valueOf(a2.label);
            } else {
                lhs = packageName;
                rhs = a2.packageName;
            }
        } else {
            lhs = String.valueOf(label);
            rhs = String.valueOf(a2.label);
        }
        
        return lhs.compareTo(rhs);
    }

    @Override
    public Drawable getIcon(Context context) {
        return ArchiveManager.getArchiveIcon(context, packageName);
    }
    
    @Override
    public CharSequence getLabel() {
        return label;
    }
    
    public void setLabel(CharSequence label) {
        this.label = label;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public int getVersionCode() {
        return -1;
    }

    @Override
    public int compareTo(Object another) {
        return compareLabels((NamedEntry) another);
    }

    @Override
    public boolean isSystemItem() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
