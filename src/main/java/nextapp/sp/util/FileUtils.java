package nextapp.sp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class FileUtils {

    /**
     * Guards access to getCanonicalFile, retrying when it throws a
     * NoSuchElementException.
     *
     * @param file File to obtain canonical version of.
     * @return Canonical file.
     * @throws IOException if the canonical file cannot be determined.
     */
    public static File getCanonicalFileSafe(final File file) throws IOException {
        // Calls are serialized on the class lock. Up to three attempts swallow
        // NoSuchElementException, and the fourth lets any exception propagate.
        synchronized (FileUtils.class) {
            for (int i = 0; i < 3; i++) {
                try {
                    return file.getCanonicalFile();
                } catch (NoSuchElementException e) {
                    // Retry.
                }
            }
            return file.getCanonicalFile();
        }
    }

    public static String stripExtension(String file) {
        if (file == null) {
            return null;
        }
        // Only the last dot counts: "a.tar.gz" becomes "a.tar". A dot in a directory name also
        // counts, so "dir.d/file" becomes "dir".
        int lastDot = file.lastIndexOf(".");
        if (lastDot == -1) {
            return file;
        }
        return file.substring(0, lastDot);
    }

    public static String getExtension(final String fileName, final boolean lowerCase) {
        if (fileName == null) {
            return null;
        }
        int lastDotIndex = fileName.lastIndexOf(".");
        if (lastDotIndex == -1) {
            return null;
        }
        // A trailing dot gives an empty extension, not null.
        String ext = fileName.substring(lastDotIndex + 1);
        if (lowerCase) {
            ext = ext.toLowerCase();
        }
        return ext;
    }

    public static String firstReadableFile(String... fileNames) {
        // Returns the first name, in argument order, that exists and is readable, or null if none
        // is.
        for (String fileName : fileNames) {
            File file = new File(fileName);
            if (file.exists() && file.canRead()) {
                return fileName;
            }
        }
        return null;
    }

    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        outChannel.transferFrom(inChannel, 0, inChannel.size());
        inChannel.close();
        outChannel.close();
    }

    private static boolean deleteRecursive(final String scopePath, final File file) throws IOException {
        // Each entry is resolved to its canonical path first. A symlink whose target lies outside
        // scopePath returns false and stops the whole delete instead of being followed.
        File f = getCanonicalFileSafe(file);
        if (!f.getPath().startsWith(scopePath)) {
            return false;
        }
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            for (File child : children) {
                boolean deleted = deleteRecursive(scopePath, child);
                // The first child that cannot be deleted aborts the walk, and children deleted
                // before it stay deleted.
                if (!deleted) {
                    return false;
                }
            }
        }
        if (!f.canWrite()) {
            return false;
        }
        // A directory is deleted only after all its children, because delete fails on a non-empty
        // directory.
        return f.delete();
    }

    public static long computeSize(final String path) {
        if (path == null) {
            return 0;
        }
        final File file = new File(path);
        if (!file.exists()) {
            return 0;
        } else if (!file.isDirectory()) {
            return file.length();
        }
        // Depth-first walk with an explicit stack, so deep trees do not deepen the call stack.
        final List<File> scan = new ArrayList<File>(10);
        scan.add(file);
        final Set<String> visitedPaths = new HashSet<String>();
        long size = 0;
        while (scan.size() > 0) {
            final File directory = scan.remove(scan.size() - 1);
            File canonicalDirectory;
            try {
                canonicalDirectory = getCanonicalFileSafe(directory);
            } catch (IOException e) {
                // A directory whose canonical path cannot be resolved is skipped and adds nothing.
                continue;
            }
            String canonicalPath = canonicalDirectory.getAbsolutePath();
            // Compared by canonical path, so a directory reached through symlinks or loops is
            // counted once.
            if (visitedPaths.contains(canonicalPath)) {
                continue;
            }

            visitedPaths.add(canonicalPath);
            File[] children = canonicalDirectory.listFiles();
            // listFiles returns null for an unreadable directory, which then adds zero.
            if (children == null) {
                continue;
            }

            for (File child : children) {
                if (child.isDirectory()) {
                    scan.add(child);
                } else {
                    // Files are not canonicalized, and length follows a symlink, so a linked file
                    // counts at its target's size.
                    size += child.length();
                }
            }
        }
        return size;
    }

    /**
     * Ensure the path matches an expected normalized form.
     *
     * @param path            Path to normalize.
     * @param directoryPath True if the path is a directory, and should have
     *                      a trailing slash.  False if it should not.
     * @return A path with a leading slash, and a trailing slash if it is
     *         a directory, no trailing slash if not.
     */
    public static String normalizeSlashes(final String path, final boolean directoryPath) {
        // path must not be null. Example: "a/b" with directoryPath true gives "/a/b/", and "/a/b/"
        // with false gives "/a/b".
        int length = path.length();
        if (length == 0) {
            return "/";
        }
        String newPath;
        if (path.charAt(0) != '/') {
            newPath = "/" + path;
            // From here on, length is the length of newPath.
            length++;
        } else {
            // The root "/" is returned as is, even when directoryPath is false.
            if (length == 1) {
                return path;
            }
            newPath = path;
        }
        if (newPath.charAt(length - 1) == '/') {
            if (directoryPath) {
                return newPath;
            }
            return newPath.substring(0, length - 1);
        }
        if (directoryPath) {
            return newPath + "/";
        } else {
            return newPath;
        }
    }

    /**
     * Delete the specified file, recursively for directories.  Only files within the
     * canonical path of the specified file are deleted.
     * @return true if the delete operation was succesful.  Deleting a file that does not exist returns false.
     */
    public static boolean deleteFile(final File file) throws IOException {
        // The scope is the target's own canonical path, so nothing outside it is removed. A
        // missing or unwritable target returns false before anything is deleted.
        final File canonicalFile = getCanonicalFileSafe(file);
        if (!canonicalFile.exists()) {
            return false;
        }
        if (!canonicalFile.canWrite()) {
            return false;
        }
        return deleteRecursive(canonicalFile.getAbsolutePath(), canonicalFile);
    }
}
