/*
 * Lists running processes by running a helper through a pooled shell and parsing its tagged output
 * into immutable entries. Each entry holds the raw stat and statm lines of one process. On API 23
 * and later the helper is an executable installed for the device's architecture; otherwise it is
 * one of three shell scripts. listProcesses must call installScripts first, which fills the static
 * helper paths. Results are kept in static per-mode caches that are reused within a validity
 * window the caller gives. Each entry parses its lines lazily: every getter calls parseStat or
 * parseStatm, which match a regex built field by field in the static initializer and keep the
 * matcher for later group lookups.
 */
package nextapp.sp.hardware;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.shell.ExecutableInstaller;
import nextapp.shell.InteractiveShell;
import nextapp.shell.ShellException;
import nextapp.shell.ShellPool;
import nextapp.shell.ShellType;
import nextapp.sp.util.DeviceFeatures;

public class ProcessEntry {
    /**
     * Display name filled by loadName: the trimmed name if there is one, else the comm field from
     * stat, else "".
     */
    private String name2;
    /**
     * Raw text after the ']' of the 's' line and of the 'm' line for this pid; either is null when
     * the helper printed no such line.
     */
    public final String statLine;
    public final String statmLine;

    /**
     * Set only when a regex find succeeded; they stay null otherwise, and the getters then return
     * null or 0.
     */
    private Matcher statmMatcher;
    private Matcher statMatcher;

    /**
     * Shared by all entries and only written in the static initializer; each map gives the
     * capturing group number for a field name.
     */
    private static final Pattern statPattern;
    private static final Map<String, Integer> statGroups;
    private static final Pattern statmPattern;
    private static final Map<String, Integer> statmGroups;

    /**
     * Static caches read by listProcesses when validity > 0; the times are
     * System.currentTimeMillis values taken at the start of the query that filled them.
     */
    private static List<ProcessEntry> cachedListMode1;
    private static List<ProcessEntry> cachedListMode3;
    private static long cachedListMode1Time;
    private static long cachedListMode3Time;
    /**
     * Non-null only when installForArch succeeded on API 23+; commands then pass it a one-letter
     * mode argument instead of running a script.
     */
    private static String tablePath;
    private static String scriptPathB;
    private static String scriptPathF;
    private static String scriptPathS;
    /**
     * Null until the first installScripts call, then whether the table executable was installed;
     * this makes that install a one-time attempt.
     */
    private static Boolean installed;

    public final int pid;
    public final String name;

    /**
     * Builds a regex of capturing groups separated by whitespace and records each field's group
     * number. groupCount starts at 1 because group 0 is the whole match.
     */
    private static final class PatternBuilder {
        final StringBuffer pattern;
        int groupCount;
        final Map<String, Integer> groupIndexes;

        PatternBuilder() {
            this.pattern = new StringBuffer();
            this.groupCount = 1;
            this.groupIndexes = new HashMap<String, Integer>();
        }

        Pattern compile() {
            return Pattern.compile(pattern.toString(), 0);
        }

        /**
         * For example, the first call addGroup("pid", "-?\\d+") appends "(-?\d+)" and maps pid to
         * 1; the next call with comm appends "\s+(\S+)" and maps comm to 2.
         */
        void addGroup(String name, String template) {
            if (groupCount > 1) {
                pattern.append("\\s+");
            }

            pattern.append("(");
            pattern.append(template);
            pattern.append(")");
            groupIndexes.put(name, groupCount);
            ++groupCount;
        }
    }

    /**
     * Fields of /proc/[pid]/stat.
     */
    static {
        // Groups follow the order of fields on the line, so pid is group 1, comm group 2, utime
        // 14, stime 15, starttime 22 and policy, the last, group 41.
        PatternBuilder builder = new PatternBuilder();
        builder.addGroup("pid", "-?\\d+");
        builder.addGroup("comm", "\\S+");
        builder.addGroup("state", "[A-Z]");
        builder.addGroup("ppid", "-?\\d+");
        builder.addGroup("pgrp", "-?\\d+");
        builder.addGroup("session", "-?\\d+");
        builder.addGroup("tty_nr", "-?\\d+");
        builder.addGroup("tpgid", "-?\\d+");
        builder.addGroup("flags", "-?\\d+");
        builder.addGroup("minflt", "-?\\d+");
        builder.addGroup("cminflt", "-?\\d+");
        builder.addGroup("majflt", "-?\\d+");
        builder.addGroup("cmajflt", "-?\\d+");
        builder.addGroup("utime", "-?\\d+");
        builder.addGroup("stime", "-?\\d+");
        builder.addGroup("cutime", "-?\\d+");
        builder.addGroup("cstime", "-?\\d+");
        builder.addGroup("priority", "-?\\d+");
        builder.addGroup("nice", "-?\\d+");
        builder.addGroup("ignore1", "-?\\d+");
        builder.addGroup("itrealvalue", "-?\\d+");
        builder.addGroup("starttime", "-?\\d+");
        builder.addGroup("vsize", "-?\\d+");
        builder.addGroup("rss", "-?\\d+");
        builder.addGroup("rlim", "-?\\d+");
        builder.addGroup("startcode", "-?\\d+");
        builder.addGroup("endcode", "-?\\d+");
        builder.addGroup("startstack", "-?\\d+");
        builder.addGroup("kstkesp", "-?\\d+");
        builder.addGroup("kstkeip", "-?\\d+");
        builder.addGroup("signal", "-?\\d+");
        builder.addGroup("blocked", "-?\\d+");
        builder.addGroup("sigignore", "-?\\d+");
        builder.addGroup("sigcatch", "-?\\d+");
        builder.addGroup("wchan", "-?\\d+");
        builder.addGroup("nswap", "-?\\d+");
        builder.addGroup("cnswap", "-?\\d+");
        builder.addGroup("exit_signal", "-?\\d+");
        builder.addGroup("processor", "-?\\d+");
        builder.addGroup("rt_priority", "-?\\d+");
        builder.addGroup("policy", "-?\\d+");
        statPattern = builder.compile();
        statGroups = builder.groupIndexes;

        // Fields of /proc/[pid]/statm.
        builder = new PatternBuilder();
        // Gives size group 1, resident 2 and share 3. Later fields on the line are not needed,
        // because find does not require the whole line to match.
        builder.addGroup("size", "-?\\d+");
        builder.addGroup("resident", "-?\\d+");
        builder.addGroup("share", "-?\\d+");
        statmPattern = builder.compile();
        statmGroups = builder.groupIndexes;
    }

    /**
     * Parsing stat sets status to 0 on a match and 2 when stat is missing or unmatched. The field
     * is shared with parseStatm, so a statm parse that runs later can change the value.
     */
    public int getStatus() {
        parseStat();
        return status;
    }

    /**
     * Stays 3 only until the first parse runs.
     */
    private int status = 3;

    /**
     * A blank or whitespace-only name is stored as null so that loadName falls back to the comm
     * field.
     */
    private ProcessEntry(int pid, String name, String statLine, String statmLine) {
        if (name == null || name.trim().length() == 0) {
            name = null;
        } else {
            name = name.trim();
        }

        this.name = name;
        this.statLine = statLine;
        this.statmLine = statmLine;
        this.pid = pid;
    }

    /**
     * Returns the raw group text, or null when stat did not parse. The name must be a key added in
     * the static initializer, or unboxing the null group index throws NullPointerException.
     */
    private String getStatString(String name) {
        parseStat();
        if (statMatcher == null) {
            return null;
        } else {
            return statMatcher.group(statGroups.get(name));
        }
    }

    /**
     * Mode picks the helper argument: 1 is f, 2 is b and 3 is s. Any other mode throws
     * IllegalArgumentException inside the try, which is logged as a failure and gives an empty
     * list. Returns null only when installScripts fails. A query that fails part way returns, and
     * caches, the entries parsed before the failure.
     */
    public static List<ProcessEntry> listProcesses(Context context, int mode, int validity) {
        long now = System.currentTimeMillis();
        // Example with validity 5000 and a cache filled at t=1000: a call at t=4000 gets the
        // cached list, while a call at t=6000 queries again. The now > time check also rejects a
        // clock that has moved backwards. Mode 2 is never served from a cache, and validity <= 0
        // always queries.
        if (validity > 0) {
            if (mode == 1) {
                if (now - cachedListMode1Time < validity && now > cachedListMode1Time) {
                    return cachedListMode1;
                }
            } else if (mode == 3) {
                if (now - cachedListMode3Time < validity && now > cachedListMode3Time) {
                    return cachedListMode3;
                }
            }
        }

        // Presized from the previous listing plus 25 entries of headroom.
        List<ProcessEntry> result = new ArrayList<ProcessEntry>(lastListSize + 25);

        AppPreferences appPreferences = AppPreferences.from(context);
        ShellType shellType;
        // The root preference decides whether the helper runs in a root or a user shell.
        if (appPreferences.isRootEnabled()) {
            shellType = ShellType.ROOT;
        } else {
            shellType = ShellType.USER;
        }

        InteractiveShell shell = null;
        try {
            // Installing comes before acquiring a shell, so an install failure returns null
            // without taking anything from the pool.
            installScripts(context);
        } catch (ShellException e1) {
            Log.d(AppConstants.LOG_TAG, "Failed to retrieve process listing.", e1);
            return null;
        }

        BufferedReader reader = null;
        boolean failed = false;
        try {
            shell = ShellPool.acquire(context, shellType);

            String command;
            switch (mode) {
            case 1:
                if (tablePath == null) {
                    command = scriptPathF;
                } else {
                    command = tablePath + " f";
                }
                break;

            case 3:
                if (tablePath == null) {
                    command = scriptPathS;
                } else {
                    command = tablePath + " s";
                }
                break;

            case 2:
                if (tablePath == null) {
                    command = scriptPathB;
                } else {
                    command = tablePath + " b";
                }
                break;

            default:
                throw new IllegalArgumentException("Invalid mode: " + mode);
            }

            // Stderr lines are discarded by NullOutputListener; only stdout is parsed.
            reader = shell.execReader(command, new NullOutputListener());

            String currentComm = null;
            String currentStat = null;
            String currentStatm = null;
            // MIN_VALUE is the marker for "no pid collected yet", so the first parsed line never
            // flushes an entry.
            int currentPid = Integer.MIN_VALUE;
            for (;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                // Skips lines too short to hold a tag, '[', a pid digit and ']'.
                if (line.length() < 4) {
                    continue;
                }

                // Lines look like "<tag>[.../<pid>]<data>".
                char tag = line.charAt(0);
                char tag2 = line.charAt(1);

                // Lines whose second character is not '[' are not tagged records and are skipped.
                if (tag2 != '[') {
                    continue;
                }

                int index = line.indexOf(']', 2);
                if (index == -1) {
                    continue;
                }

                // The pid is the text between the last '/' before ']' and the ']'. For example,
                // "s[/proc/123]1 (init) S ..." gives pid 123 and data "1 (init) S ...". If there
                // is no slash, or the text is not numeric, NumberFormatException ends the whole
                // listing through the RuntimeException catch.
                int slashIndex = line.lastIndexOf('/', index);
                int pid = Integer.parseInt(line.substring(slashIndex + 1, index));
                String data = line.substring(index + 1);

                // Lines for one pid must be consecutive; a pid that appears again after another
                // pid becomes a second entry.
                if (pid != currentPid) {
                    // A new pid starts: store the entry collected so far.
                    if (currentPid != Integer.MIN_VALUE) {
                        ProcessEntry entry = new ProcessEntry(currentPid, currentComm, currentStat, currentStatm);
                        // Entries whose pid is 0 are left out when they are flushed here.
                        if (entry.pid != 0) {
                            result.add(entry);
                        }
                    }

                    currentPid = pid;
                    currentComm = null;
                    currentStat = null;
                    currentStatm = null;
                }

                // Other tags are ignored, but their pid still starts an entry, which may end up
                // with null comm, stat and statm.
                switch (tag) {
                case 's':
                    currentStat = data;
                    break;
                case 'm':
                    currentStatm = data;
                    break;
                case 'c':
                    // Cut the comm value at the first null character.
                    index = data.indexOf(0);
                    if (index != -1) {
                        data = data.substring(0, index);
                    }
                    currentComm = data;
                    break;
                }
            }

            // Add the last entry.
            if (currentPid != Integer.MIN_VALUE) {
                // Stores the entry for the final pid, which the loop stores only when a different
                // pid follows.
                result.add(new ProcessEntry(currentPid, currentComm, currentStat, currentStatm));
            }

        } catch (IOException e) {
            // Any failure sets failed, so the finally block can pass that state to
            // ShellPool.release along with the shell.
            failed = true;
            Log.w(AppConstants.LOG_TAG, "Failed to perform process query.", e);

        } catch (RuntimeException e) {
            failed = true;
            Log.w(AppConstants.LOG_TAG, "Failed to perform process query.", e);

        } finally {
            // The reader is closed before the shell is released; an error while closing also
            // counts as failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(AppConstants.LOG_TAG, "Failed to perform process query.", e);
                    failed = true;
                }
            }
            if (shell != null) {
                try {
                    ShellPool.release(context, shell, failed);
                } catch (IOException e) {
                    Log.w(AppConstants.LOG_TAG, "Unable to close shell.", e);
                }
            }
        }

        // Recorded even after a failure; it only sets the starting capacity of the next list.
        lastListSize = result.size();

        // Callers and the caches share this list, and the unmodifiable view keeps callers from
        // changing cached contents.
        result = Collections.unmodifiableList(result);

        // Mode 2 results are never stored.
        if (mode == 1) {
            cachedListMode1 = result;
            cachedListMode1Time = now;
        }
        // Mode 1 results are cached for mode 3 as well.
        if (mode == 1 || mode == 3) {
            cachedListMode3 = result;
            cachedListMode3Time = now;
        }

        return result;
    }

    /**
     * The first listing therefore starts with a capacity of 125.
     */
    private static int lastListSize = 100;

    /**
     * Scans the listing for the pid, possibly a cached one within validity. Returns null when the
     * listing fails or no entry has that pid.
     */
    public static ProcessEntry findProcess(Context context, int pid, int mode, int validity) {
        List<ProcessEntry> processList = listProcesses(context, mode, validity);
        if (processList == null) {
            return null;
        }

        for (ProcessEntry p : processList) {
            if (pid == p.pid) {
                return p;
            }
        }

        return null;
    }

    /**
     * The class lock makes the one-time install safe when several threads call listProcesses at
     * once. The table executable is tried only once. Each script is retried on later calls until
     * it installs, but the first script failure throws ShellException and leaves the remaining
     * scripts for the next call. All three scripts are installed even when tablePath is set.
     */
    private static void installScripts(Context context) throws ShellException {
        synchronized (ProcessEntry.class) {
            if (installed == null) {
                boolean proctableFound;
                if (DeviceFeatures.sdkVersion >= 23) {
                    try {
                        File tableFile = ExecutableInstaller.installForArch(context, "proctable");
                        tablePath = tableFile.getAbsolutePath();
                        proctableFound = true;
                    } catch (ExecutableInstaller.ExecutableException e) {
                        Log.e(AppConstants.LOG_TAG,
                                "Error installing proctable inside SystemPanel /data directory.", e);
                        tablePath = null;
                        proctableFound = false;
                    }
                } else {
                    tablePath = null;
                    proctableFound = false;
                }
                // Recording the attempt means a failed table install is not retried, and the
                // scripts are used from then on.
                installed = proctableFound;
            }
            
            if (scriptPathB == null) {
                try {
                    File proctabBFile = ExecutableInstaller.installShellScript(context, "proctable_b.sh");
                    scriptPathB = proctabBFile.getAbsolutePath();
                } catch (ExecutableInstaller.ExecutableException e) {
                    Log.e(AppConstants.LOG_TAG,
                            "Error installing proctable_b.sh inside SystemPanel /data directory.",
                            e);
                    throw new ShellException(ShellException.ErrorType.INTERNAL_ERROR, e);
                }
            }
            if (scriptPathF == null) {
                try {
                    File proctabFFile = ExecutableInstaller.installShellScript(context, "proctable_f.sh");
                    scriptPathF = proctabFFile.getAbsolutePath();
                } catch (ExecutableInstaller.ExecutableException e) {
                    Log.e(AppConstants.LOG_TAG,
                            "Error installing proctable_f.sh inside SystemPanel /data directory.",
                            e);
                    throw new ShellException(ShellException.ErrorType.INTERNAL_ERROR, e);
                }
            }
            if (scriptPathS == null) {
                try {
                    File proctabSFile = ExecutableInstaller.installShellScript(context, "proctable_s.sh");
                    scriptPathS = proctabSFile.getAbsolutePath();
                } catch (ExecutableInstaller.ExecutableException e) {
                    Log.e(AppConstants.LOG_TAG,
                            "Error installing proctable_s.sh inside SystemPanel /data directory.",
                            e);
                    throw new ShellException(ShellException.ErrorType.INTERNAL_ERROR, e);
                }
            }
        }
    }

    /**
     * Returns 0 when statm is missing or unmatched, or when the value does not parse as an int,
     * for example because it is too large.
     */
    private int getStatmInt(String name) {
        parseStatm();
        if (statmMatcher == null) {
            return 0;
        } else {
            String value = statmMatcher.group(statmGroups.get(name));
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Same rules as getStatmInt: 0 for a missing or unmatched stat line, or for a value outside
     * the int range.
     */
    private int getStatInt(String name) {
        parseStat();
        if (statMatcher == null) {
            return 0;
        } else {
            String value = statMatcher.group(statGroups.get(name));
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private boolean nameLoaded = false;

    /**
     * Runs its lookup once; after that getName returns the cached value.
     */
    private void loadName() {
        if (nameLoaded) {
            return;
        }
        this.name2 = this.name == null ? getCommName() : this.name;
        if (this.name2 == null) {
            this.name2 = "";
        }

        nameLoaded = true;
    }

    private boolean statParsed = false;

    /**
     * statParsed is set before matching, so an unmatched line is not parsed again. Because find is
     * used, the match may start after the beginning of the line and text after policy is ignored.
     */
    private void parseStat() {
        if (statParsed) {
            return;
        }
        statParsed = true;

        if (statLine == null) {
            status = 2;
            return;
        }

        Matcher m = statPattern.matcher(statLine);
        if (m.find()) {
            statMatcher = m;
            status = 0;
        } else {
            status = 2;
        }
    }

    private boolean statmParsed = false;

    /**
     * Unlike parseStat, an unmatched statm line leaves status unchanged.
     */
    private void parseStatm() {
        if (statmParsed) {
            return;
        }
        statmParsed = true;

        if (statmLine == null) {
            status = 2;
            return;
        }

        Matcher m = statmPattern.matcher(statmLine);
        if (m.find()) {
            statmMatcher = m;
            status = 0;
        }
    }

    /**
     * Never returns null; an entry with no name and no parsable comm gives "".
     */
    public String getName() {
        loadName();
        return name2;
    }

    /**
     * Strips the parentheses the kernel puts around comm in stat, so "(init)" becomes "init".
     * Returns null when stat did not parse.
     */
    public String getCommName() {
        parseStat();
        String commName = getStatString("comm");

        // Remove parenthesis if they exist.
        if (commName != null && commName.length() > 0) {
            commName = commName.trim();
            if (commName.charAt(0) == '(' && commName.charAt(commName.length() - 1) == ')') {
                commName = commName.substring(1, commName.length() - 1);
            }
        }

        return commName;
    }

    /**
     * The CPU time spent in user and kernel mode.
     */
    public int getCpuTime() {
        // Adds the stime and utime ticks and multiplies by 10, treating a tick as 10 ms, so 150 +
        // 50 ticks give 2000.
        parseStat();

        int result = (getStatInt("stime") + getStatInt("utime")) * 10;
        return result;
    }

    /**
     * Uses integer division with 100 ticks per second, so 250 ticks give 2 and fractions are
     * dropped.
     */
    public int getCpuSeconds() {
        parseStat();

        int result = (getStatInt("stime") + getStatInt("utime")) / 100;
        return result;
    }

    /**
     * Converts starttime ticks to milliseconds and then adds CpuInfo.bootTime multiplied by 1000.
     */
    public long getStartTime() {
        parseStat();

        long result = getStatInt("starttime") * 10;
        result += CpuInfo.bootTime * 1000L;
        return result;
    }

    /**
     * Statm counts pages; multiplying by 4 gives KiB for 4 KiB pages. For example, resident 1000
     * and share 300 give 4000 - 1200 = 2800.
     */
    public int getUnsharedMemory() {
        parseStatm();

        return getStatmInt("resident") * 4 - getStatmInt("share") * 4;
    }

    public int getResidentMemory() {
        parseStatm();

        return getStatmInt("resident") * 4;
    }

    public int getSharedMemory() {
        parseStatm();

        return getStatmInt("share") * 4;
    }

    @Override
    public String toString() {
        // Calling getCpuSeconds here triggers stat parsing for this entry.
        return "PS: " + pid + " " + name + " " + getCpuSeconds() + "--" + statLine;
    }

    /**
     * Passed to execReader so stderr from the helper is read and dropped.
     */
    private static class NullOutputListener implements InteractiveShell.StderrProcessor {
        @Override
        public void process(String line) {
        }
    }
}
