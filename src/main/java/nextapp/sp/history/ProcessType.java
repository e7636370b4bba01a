/*
 * Marks whether a sampled process name matches an installed package.
 */
package nextapp.sp.history;

public enum ProcessType {
    VM_PROCESS,
    OS_PROCESS
}
