/*
 * Mutable per-process interval record; load stays -1 until a value is computed.
 */
package nextapp.sp.history;

public class ProcessSample {
    public long startTime;
    public long endTime;
    public int pid;
    public String name;
    public ProcessType type;
    public int cpuTime;
    public long cpuTotal;
    public int spare;
    public int foreground;
    public int load = -1;
}
