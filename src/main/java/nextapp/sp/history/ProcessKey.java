/*
 * Hash key for one sampled process, pairing pid with a possibly null name, so the same name under
 * a new pid finds no previous sample in ProcessSampler.
 */
package nextapp.sp.history;

import nextapp.sp.util.Util;

class ProcessKey {
    final int pid;
    final String name;

    ProcessKey(int pid, String name) {
        this.pid = pid;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProcessKey)) return false;

        ProcessKey that = (ProcessKey) o;

        if (pid != that.pid) return false;
        if (!Util.equalsNullSafe(name, that.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null name hashes by pid alone.
        if (name == null) {
            return Integer.valueOf(pid).hashCode();
        } else {
            return Integer.valueOf(pid).hashCode() ^ name.hashCode();
        }
    }

    @Override
    public String toString() {
        // Pid 42 with name foo prints as 42foo, and pid -1 prints as Xfoo.
        return (pid == -1 ? "X" : pid) + name;
    }
}
