/*
 * Lists the kinds of ProcessKey and flags the two kinds that stand for user apps.
 */
package nextapp.sp.process;

/**
 * @see ProcessKey
 */
public enum ProcessType {
    POWER_RESOURCE(false),
    PROCESS_APP(true),
    PROCESS_SYSTEM(false),
    PROCESS_SHARED_USER_ID(true),
    PROCESS_SYSTEM_UID(false);

    public final boolean isUserApp;

    ProcessType(boolean isUserApp) {
        this.isUserApp = isUserApp;
    }
}
