/*
 * Parses shell command output into app objects and sends package-manager commands through an
 * InteractiveShell. listDirectory runs ls through the configured shell path and turns each line
 * into a FileEntry with parseLsLine. That method decodes the mode string with parsePermissions
 * and, for directories, looks the entry up in the mount table that ShellProvider holds.
 * getDiskUsage turns du output into byte sizes keyed by path. Every IOException from the shell
 * passes through wrapException, which picks a ShellException error type from the exception class
 * or message.
 */
package nextapp.shell;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;
import nextapp.sp.storage.MountTable;
import nextapp.sp.task.TaskException;
import nextapp.sp.task.TaskThread;
import nextapp.sp.util.FileUtils;
import nextapp.sp.util.Path2;
import nextapp.sp.util.RankedLabel;

public final class FileLister {
    private static final SimpleDateFormat dateFormat;
    /**
     * Groups read later are 1 (type letter), 2 (nine mode letters), 4 (owner), 5 (group), 6
     * (size), 7 (timestamp) and 8 (name, still holding any " -> target" part and trailing slash);
     * group 3, the link count, is not read.
     */
    private static final Pattern lsLinePattern;
    private static final Pattern symlinkPattern;
    private static final Pattern duLinePattern;

    static {
        dateFormat = new SimpleDateFormat("EEE MMM dd hh:mm:ss yyyy");
        // [type][mode]  [links]  [owner]  [group] [size]           [last-modified]       [label]
        // Mode flags with the setuid, setgid or sticky bits set are matched as well.
        lsLinePattern = Pattern.compile(
                "^\\s*" +               // Start.
                "([a-z-])" +            // [type]
                "([a-z-]{9})" +         // [rwxrwxrwx]
                "\\s+" +

                "(\\d+)\\s+" +          // [links]
                "(\\w+)\\s+" +          // [owner]
                "(\\w+)\\s+" +          // [group]
                "(\\d*" +               // [size] with care taken to allow
                "(?:,\\s+\\d+)?)" +     // '[major-num], [minor-num]' size for devices.
                "\\s+" +

                "(\\w+\\s+\\w+\\s+\\w+\\s+\\w+:\\w+:\\w+\\s\\w+)" +    //[date]
                "\\s" +

                "(.*)",                 // [label]
                Pattern.CASE_INSENSITIVE);
        
        // The greedy first group splits at the last " -> ", so "a -> b -> c" gives name "a -> b"
        // and target "c".
        symlinkPattern = Pattern.compile("(.*)\\s+->\\s+(.*)", 0); 
        
        // Leading digits are the size in kilobytes and the rest is the path; a line without
        // leading digits leaves group 1 empty, which later fails Long.parseLong and is skipped.
        duLinePattern = Pattern.compile("(\\d*)\\s*(.*)");
    }
    
    /**
     * Converts the nine rwx letters of an ls mode into a numeric mode, giving 0 for text shorter
     * than nine. At the execute positions, lowercase s or t adds execute plus the special bit, and
     * uppercase S or T adds only the special bit. Example "rwsr-x--T": rw plus s give 0700, r-x
     * gives 0050, setuid adds 04000 and T adds 01000, so the result is 05750.
     */
    private static int parsePermissions(String text) {
        char[] c = text.toCharArray();
        if (c.length < 9) return 0;

        int mode = 
            /* u */
            ((c[0] == 'r') ? 0400 : 0) | ((c[1] == 'w') ? 0200 : 0) | ((c[2] == 'x') ? 0100 : 0) |
            /* g */
            ((c[3] == 'r') ? 0040 : 0) | ((c[4] == 'w') ? 0020 : 0) | ((c[5] == 'x') ? 0010 : 0) |
            /* o */
            ((c[6] == 'r') ? 0004 : 0) | ((c[7] == 'w') ? 0002 : 0) | ((c[8] == 'x') ? 0001 : 0);

        if (c[2] == 's') {
            // S_IXUSR
            mode = mode | 0100;
            
            // S_ISUID
            mode = mode | 04000;
        } else if (c[2] == 'S') {
            // S_IXUSR
            mode = mode | 00;
            
            // S_ISUID
            mode = mode | 04000;
        }

        if (c[5] == 's') {
            // S_IXGRP
            mode = mode | 010;
            
            // S_ISGID
            mode = mode | 02000;
        } else if (c[5] == 'S') {
            // S_IXGRP
            mode = mode | 0;
            
            // S_ISGID
            mode = mode | 02000;
        }
        
        // Interpret the "sticky" bit if present.
        if (c[8] == 't') {
            mode = mode | 00001;
            
            // S_ISVTX
            mode = mode | 01000;
        } else if (c[8] == 'T') {
            mode = mode | 00000;
            
            // S_ISVTX
            mode = mode | 01000;
        }

        return mode;
    }

    /**
     * This parser assumes that the input is in the default C locale, and uses
     * the long format output with the user/group.
     * <tt>
     * -rw-rw---- 1 user group    10972 Sat Dec 15 16:34:24 2007 MY_FILE
     * </tt>
     * @param baseDir prefix for looking up the mount of a directory entry, or null
     * @param line a line of <tt>ls</tt> output
     * @return the resulting <tt>FileEntry</tt>, or null if the line cannot be parsed
     */
    private static FileEntry parseLsLine(String baseDir, String line) {
        /*
         * Set reasonable sentinel values for the variables during parsing.
         */
        String path = null;
        FileType type = null;
        int modeFlags = 0;
        RankedLabel owner = null;
        RankedLabel group = null;
        long length = -1;
        long mtime = 0;
        
        Pattern linePattern = lsLinePattern;
        Pattern symPattern = symlinkPattern;
        Matcher m = linePattern.matcher(line);
        if (m.find()) {
            String rawPath = m.group(8);
            String linkFileName = null;
            // With ls -p directory names end in '/', which sets the first guess; a directory type
            // code also forces it to true below.
            boolean directory = rawPath.endsWith("/");
            
            type = FileType.fromCode(m.group(1).charAt(0));
            
            ShellCommand shellCommand = null;
            // The name without its trailing slash is prefixed with baseDir and looked up in the
            // mount table. The prefix is joined with no separator, so baseDir must end in '/':
            // "/mnt/" plus "sdcard/" gives "/mnt/sdcard". A matching mount's filesystem type and
            // read-only flag become a ShellCommand, which is passed to setOwner on the entry.
            if (type == FileType.DIRECTORY) {
                String mountLookup = rawPath;
                if (mountLookup.endsWith("/")) {
                    mountLookup = mountLookup.substring(0, mountLookup.length() - 1);
                }
                if (baseDir != null) {
                    mountLookup = baseDir + mountLookup;
                }
                MountTable shell = ShellProvider.getShell();
                MountTable.MountEntry entry = shell.getMount(mountLookup);
                if (entry != null) {
                    shellCommand = new ShellCommand(entry.getFsType(), entry.isReadOnly());
                }
            
                directory = true;
            }
            
            // The name part becomes the path, and the target loses one trailing slash unless it is
            // just "/"; "sd -> /storage/" gives target "/storage".
            if (type == FileType.SYMBOLIC_LINK) {
                Matcher symMatch = symPattern.matcher(rawPath);
                if (symMatch.find()) {
                    rawPath = symMatch.group(1);
                    linkFileName = symMatch.group(2);
                    if (linkFileName.length() > 1) {
                        if (linkFileName.charAt(linkFileName.length() - 1) == '/') {
                            linkFileName = linkFileName.substring(0, linkFileName.length() - 1);
                        }
                    }
                }
            }
            
            path = rawPath;
            
            // With -n these columns hold numeric ids, which UidNames.forName turns into
            // RankedLabel values.
            owner = UidNames.forName(m.group(4));
            group = UidNames.forName(m.group(5));

            modeFlags = parsePermissions(m.group(2));

            // ls does NOT tell us ctime!
            String lenString = m.group(6);
            length = -1L;
            // Device entries show '[major-num], [minor-num]' here, leaving the length at -1.
            try {
                // An empty size field also fails to parse and keeps -1.
                length = Long.parseLong(lenString);
            } catch (NumberFormatException nfe) {
                // Keep moving: we don't need no stinkin' file size.
            }

            // A timestamp that fails to parse is logged, mtime stays 0 and the entry is still
            // returned.
            try {
                mtime = dateFormat.parse(m.group(7)).getTime();
            } catch (ParseException pe) {
                Log.w(AppConstants.LOG_TAG, "Cannot parse date: " + line);
            }
            
            FileOwnership ownership = new FileOwnership(owner, group, modeFlags);
            FileEntry entry = new FileEntry(path, linkFileName, type, directory, ownership, length, mtime);
            if (entry != null) {
                entry.setOwner(shellCommand);
            }
            
            return entry;

        } else {
            // Non-matching lines, such as ls's "total" line, give null, and listDirectory drops
            // them.
            Log.d(AppConstants.LOG_TAG, "Failed to parse line: " + line);
            return null;
        }
    }

    /**
     * The shell's own exception maps to INTERACTIVE_SHELL_ERROR, and a null message maps to
     * UNKNOWN. Otherwise the lowercased message is checked for each phrase in order, and the first
     * match wins; "Read-only file system" gives READ_ONLY.
     */
    private static ShellException wrapException(IOException e) {
        if (e instanceof InteractiveShell.ShellException) {
            return new ShellException(ShellException.ErrorType.INTERACTIVE_SHELL_ERROR, e);
        }
        
        String msg = e.getMessage();
        if (msg == null) {
            return new ShellException(ShellException.ErrorType.UNKNOWN, e);
        } else {
            msg = msg.toLowerCase();
        }
        ShellException.ErrorType errorType = ShellException.ErrorType.UNKNOWN;
        
        if (msg.contains("file exists")) {
            errorType = ShellException.ErrorType.FILE_EXISTS;
        } else if (msg.contains("read-only")) {
            errorType = ShellException.ErrorType.READ_ONLY;
        } else if (msg.contains("not permitted")) {
            errorType = ShellException.ErrorType.NOT_PERMITTED;
        }

        return new ShellException(errorType, e);
        
    }
    
    
    /**
     * Runs "<shell path> ls -Alnpe <quoted directory>" and returns the entries in ls order,
     * leaving out lines that don't parse. The directory should end in '/' for the mount lookups to
     * work. No other output stream from the same shell may be open, since exec rejects that.
     */
    public static FileEntry[] listDirectory(InteractiveShell shell, String directory)
    throws ShellException {
        // Ensure our tables are initialized
        ShellProvider.getShell(shell);

        String quotedDirectory = ShellUtils.quote(directory);
        List<FileEntry> entries = new ArrayList<FileEntry>();
        Map<String, FileEntry> entryMap = new HashMap<String, FileEntry>();
        BufferedReader resultReader0 = null;
        
        // Logging instead of throwing keeps error lines from ls from aborting the listing.
        InteractiveShell.StderrProcessor stderrProcessor = new InteractiveShell.StderrProcessor() {
            public void process(String errorLine) throws IOException {
                Log.w(AppConstants.LOG_TAG, errorLine);
            }
        };
        
        try {
            resultReader0 = shell.execReader(shell.getShellPath() + " ls -Alnpe " + quotedDirectory, stderrProcessor);
            
            String line;
            while ((line = resultReader0.readLine()) != null) {
                FileEntry entry = parseLsLine(directory, line);
                if (entry != null) {
                    entries.add(entry);
                    entryMap.put(entry.path, entry);
                }
            }
        } catch (IOException e) {
            throw wrapException(e);
        } finally {
            // Closing ends the exec stream, which joins its stderr thread and deletes its pipes; a
            // failure there is wrapped as well.
            if (resultReader0 != null) {
                try {
                    resultReader0.close();
                } catch (IOException e) {
                    throw wrapException(e);
                }
            }
        }
        
        FileEntry[] result = new FileEntry[entries.size()];
        entries.toArray(result);
        
        return result;
    }
    
    /**
     * Runs "du -xk" and returns sizes in bytes, with a du value of 12 becoming 12 * 1024 = 12288.
     * When topLevelOnly is false, the keys are the normalized paths du prints. When it is true,
     * the base itself is keyed "/", a path exactly one Path2 element longer than the base is keyed
     * by its element at index pathBaseSize, and longer paths are skipped.
     */
    public static Map<String, Long> getDiskUsage(InteractiveShell shell, String pathBase, boolean topLevelOnly)
    throws ShellException, TaskException {
        // Normalized the same way as each du path, so the equality test against the base can
        // match.
        pathBase = FileUtils.normalizeSlashes(pathBase, false);
        Map<String, Long> result = new HashMap<String, Long>();
        String quotedPath = ShellUtils.quote(pathBase);
        BufferedReader resultReader0 = null;
        
        InteractiveShell.StderrProcessor stderrProcessor = new InteractiveShell.StderrProcessor() {
            public void process(String errorLine) throws IOException {
                Log.w(AppConstants.LOG_TAG, errorLine);
            }
        };
        
        try {
            resultReader0 = shell.execReader(shell.getShellPath() + " du -xk " + quotedPath, stderrProcessor);
            String line;
            Path2 pathBaseList = new Path2(pathBase);
            int pathBaseSize = pathBaseList.size();
            while ((line = resultReader0.readLine()) != null) {
                // Checked on every line: when TaskThread.isCurrentThreadTask() is true the loop
                // ends with TaskException, and the finally block still closes the reader.
                if (TaskThread.isCurrentThreadTask()) {
                    throw new TaskException();
                }
                Matcher m = duLinePattern.matcher(line);
                if (m.find()) {
                    try {
                        String duPath = FileUtils.normalizeSlashes(m.group(2), false);
                        if (topLevelOnly) {
                            if (pathBase.equals(duPath)) {
                                duPath = "/";
                            } else {
                                Path2 duList = new Path2(duPath);
                                if (duList.size() != pathBaseSize + 1) {
                                    continue;
                                } else {
                                    duPath = String.valueOf(duList.get(pathBaseSize));
                                }
                            }
                        }
                        long duSize = Long.parseLong(m.group(1)) * 1024L;
                        result.put(duPath, duSize);
                    } catch (NumberFormatException nfe) {
                        // Skip: We don't need no stinkin' "du: cannot access blah blah" missing file message?
                    }
                }
            }
        } catch (IOException e) {
            throw wrapException(e);
        } finally {
            if (resultReader0 != null) {
                try {
                    resultReader0.close();
                } catch (IOException e) {
                    throw wrapException(e);
                }
            }
        }

        return result;
    }
    
    /**
     * Runs "pm enable" or "pm disable" on the quoted "package/component" string. Error output from
     * pm is only logged, so this throws only when running or reading the command fails.
     */
    public static void setComponentEnabled(InteractiveShell shell, String packageName, String componentName, boolean enabled)
    throws ShellException {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("pm");
        commandBuilder.append(' ');
        commandBuilder.append(enabled ? "enable" : "disable");
        commandBuilder.append(' ');
        commandBuilder.append(ShellUtils.quote(packageName + "/" + componentName));
        
        try {
            shell.execToString(commandBuilder.toString(), new InteractiveShell.StderrProcessor(){
                public void process(String errorLine) {
                    Log.d(AppConstants.LOG_TAG, "PackageManager: " + errorLine);
                }});
        } catch (IOException e) {
            throw wrapException(e);
        }
    }
    
    /**
     * Same as setComponentEnabled, applied to the whole package.
     */
    public static void setPackageEnabled(InteractiveShell shell, String packageName, boolean enabled)
    throws ShellException {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("pm");
        commandBuilder.append(' ');
        commandBuilder.append(enabled ? "enable" : "disable");
        commandBuilder.append(' ');
        commandBuilder.append(ShellUtils.quote(packageName));
        
        try {
            shell.execToString(commandBuilder.toString(), new InteractiveShell.StderrProcessor(){
                public void process(String errorLine) {
                    Log.d(AppConstants.LOG_TAG, "PackageManager: " + errorLine);
                }});
        } catch (IOException e) {
            throw wrapException(e);
        }
    }
}
