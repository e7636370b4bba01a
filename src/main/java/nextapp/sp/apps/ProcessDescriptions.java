/*
 * Maps known process identities to a description resource and an alert resource. A static table
 * keyed by ProcessKey covers named system processes and Google service processes. getDescription
 * normalizes system paths and looks the key up, then falls back to two shared entries chosen by
 * name prefix. A resource id of 0 marks an entry that has no such text.
 */
package nextapp.sp.apps;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.R;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.process.ProcessType;

public final class ProcessDescriptions {

    private static final Map<ProcessKey, ProcessDescription> DESCRIPTIONS;
    
    /**
     * Shared by every matching thread; the name field holds the prefix label, not the thread's own
     * name.
     */
    private static final ProcessDescription KWORKER = new ProcessDescription("kworker", R.string.process_description_kworker, 0);
    private static final ProcessDescription IRQ = new ProcessDescription("irq", R.string.process_description_irq, 0);
    
    static {
        Map<ProcessKey, ProcessDescription> m = new HashMap<ProcessKey, ProcessDescription>();
        
        putDescription(m, ProcessType.PROCESS_SYSTEM, "system_server", R.string.process_description_system_server, R.string.analysis_alert_description_system_server);
        putDescription(m, ProcessType.PROCESS_SYSTEM, "surfaceflinger", R.string.process_description_surfaceflinger, R.string.analysis_alert_description_surfaceflinger);
        // Entries with ids of 0 are known to the table but carry no text.
        putDescription(m, ProcessType.PROCESS_SYSTEM, "sensors.qcom", 0, 0);
        putDescription(m, ProcessType.PROCESS_SYSTEM, "ueventd", 0, 0);
        putDescription(m, ProcessType.PROCESS_SYSTEM, "mdss_fb0", 0, 0);
        putDescription(m, ProcessType.PROCESS_SYSTEM, "ksoftirqd", 0, 0);
        
        putDescription(m, ProcessType.PROCESS_APP, "com.google.android.gms", R.string.process_description_google_play_services, R.string.analysis_alert_description_google_play_services);
        putDescription(m, ProcessType.PROCESS_SHARED_USER_ID, "com.google.uid.shared", R.string.process_description_google_play_services, R.string.analysis_alert_description_google_play_services);
        
        DESCRIPTIONS = Collections.unmodifiableMap(m);
    }
    
    /**
     * Returns null for a null key or when nothing matches.
     */
    public static ProcessDescription getDescription(Context context, ProcessKey key) {
        if (key == null) return null;

        // Strips one leading /system/bin/ or /sbin/ so a path matches its bare table key; for
        // example, "/system/bin/surfaceflinger" becomes "surfaceflinger". Only system-type keys
        // are rewritten, and a new key is built rather than changing the caller's key.
        if (key.type == ProcessType.PROCESS_SYSTEM) {
            if (key.packageName.startsWith("/system/bin/")) {
                key = new ProcessKey(ProcessType.PROCESS_SYSTEM, key.packageName.substring("/system/bin/".length()));
            } else if (key.packageName.startsWith("/sbin/")) {
                key = new ProcessKey(ProcessType.PROCESS_SYSTEM, key.packageName.substring("/sbin/".length()));
            }
        }
        
        // A hit requires ProcessKey to treat the rebuilt key as equal to the key stored in the
        // table.
        ProcessDescription description = DESCRIPTIONS.get(key);
        if (description != null) return description;

        // The prefix fallback runs only after an exact miss; for example, "kworker/0:1" returns
        // KWORKER.
        if (key.type == ProcessType.PROCESS_SYSTEM) {
            if (key.packageName.startsWith("kworker/")) {
                return KWORKER;
            } else if (key.packageName.startsWith("irq/")) {
                return IRQ;
            }
        }
        
        return null;
    }
    
    private static void putDescription(Map<ProcessKey, ProcessDescription> map, ProcessType type, String packageName, int descriptionResId, int alertResId) {
        ProcessKey key = new ProcessKey(type, packageName);
        ProcessDescription description = new ProcessDescription(packageName, descriptionResId, alertResId);
        map.put(key, description);
    }
    
    public static class ProcessDescription {
        
        public final String name;
        public final int descriptionResId;
        public final int alertResId;
        
        private ProcessDescription(String name, int descriptionResId, int alertResId) {
            this.name = name;
            this.descriptionResId = descriptionResId;
            this.alertResId = alertResId;
        }
        
    };
    
}
