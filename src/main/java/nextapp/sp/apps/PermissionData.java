/*
 * Wraps one permission with its name, a display label, its group and whether it is marked
 * dangerous, all read from the PackageManager at construction.
 */
package nextapp.sp.apps;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

public class PermissionData {
    
    private final String name;
    private final String label;
    private final String group;
    
    private final boolean dangerous;
    
    private int countA = 0;
    private int countB = 0;

    /**
     * Throws NameNotFoundException when the PackageManager knows no such permission.
     */
    PermissionData(PackageManager packageManager, String permission) 
    throws PackageManager.NameNotFoundException {
        this.name = permission;
        
        PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
        // This is a bit test, so a level that combines the dangerous bit with other flags still
        // counts as dangerous.
        dangerous = (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) != 0;
        
        CharSequence label = permissionInfo.loadLabel(packageManager);
        // A label equal to the name is stored as null; any other label gets an upper-case first
        // letter.
        this.label = (label == null || name.equals(label)) ? null : capitalize(label.toString()); 
        
        group = permissionInfo.group;
    }
    
    /**
     * For example, "read contacts" becomes "Read contacts". Empty text, or text whose first
     * character is not a lower-case letter, is returned unchanged.
     */
    private static String capitalize(String text) {
        if (text.length() == 0) return text;
        char c = text.charAt(0);
        if (Character.isLetter(c) && Character.isLowerCase(c)) {
            c = Character.toUpperCase(c);
            return c + text.substring(1);
        }
        return text;
    }
    
    public String getGroup() {
        return group;
    }
    
    public String getName() {
        return name;
    }
    
}
