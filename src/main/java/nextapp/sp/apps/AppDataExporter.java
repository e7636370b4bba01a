/*
 * Writes an installed app's private data directory into a gzip-compressed tar file named data.tgz
 * in the archive's version directory for that package. exportAppData resolves the package, opens
 * the stream chain and walks the top level of the data directory through a root shell from
 * ShellPool. exportFile recurses into subdirectories through the same shell and copies each
 * regular file's bytes by running cat. The shell is released to the pool in every case, marked
 * failed when a ShellException ends the walk, and the output chain is closed last.
 */
package nextapp.sp.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;

import nextapp.sp.AppConstants;
import nextapp.shell.FileEntry;
import nextapp.shell.FileLister;
import nextapp.shell.FileType;
import nextapp.shell.InteractiveShell;
import nextapp.shell.ShellException;
import nextapp.shell.ShellPool;
import nextapp.shell.ShellType;
import nextapp.shell.ShellUtils;

public final class AppDataExporter {
    /**
     * Entries that are neither directories nor regular files are skipped. The tar entry name is
     * the full path built from parent and entry name, e.g. "/data/data/com.x" plus "files" gives
     * "/data/data/com.x/files".
     */
    private static void exportFile(InteractiveShell shell, String parent, FileEntry fileEntry, TarArchiveOutputStream tarOut)
            throws IOException, ShellException {
        String path = parent + "/" + fileEntry.path;
        Log.d(AppConstants.LOG_TAG, "---File: " + fileEntry.path);
        
        if (fileEntry.type == FileType.DIRECTORY) {
            for (FileEntry child: FileLister.listDirectory(shell, path)) {
                Log.d(AppConstants.LOG_TAG, "dirFile: " + child.path);
                exportFile(shell, path, child, tarOut);
            }
        } else if (fileEntry.type == FileType.FILE) {
            // Each plain file is written as a tar entry, its content read through the shell.
            TarArchiveEntry entry = new TarArchiveEntry(path);
            // The size is declared before the content is copied; it has to match the bytes cat
            // produces, or the tar stream raises an IOException when the entry is closed.
            entry.setSize(fileEntry.size);
            tarOut.putArchiveEntry(entry);
            InputStream in = shell.exec(shell.getShellPath() + " cat " + ShellUtils.quote(path));
            IOUtils.copy(in, tarOut);
            in.close();
            tarOut.closeArchiveEntry();
        }
    }
    
    public static void exportAppData(Context context, ArchiveManager am, String packageName) throws IOException {
        PackageManager pm = context.getPackageManager();
        PackageInfo appPackage;
        try {
            appPackage = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Package not installed: " + packageName);
        }
        
        File apkFile = new File(appPackage.applicationInfo.sourceDir);
        if (!apkFile.exists()) {
            throw new FileNotFoundException(packageName);
        }
        
        // The archive sits in the directory for this package's version code; FileOutputStream
        // overwrites any data.tgz already there.
        File outputDirectory = ArchiveManager.getVersionDirectory(context, packageName, appPackage.versionCode);
        File outputFile = new File(outputDirectory, "data.tgz");
        
        OutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            out = new BufferedOutputStream(out);
            out = new GzipCompressorOutputStream(out);
            // Each wrapper sits over the previous one, so closing the outermost tar stream in the
            // finally block finishes the tar, writes the gzip trailer and closes the file.
            out = new TarArchiveOutputStream(out);
            TarArchiveOutputStream tarOut = (TarArchiveOutputStream) out;
            // GNU long-name mode lets entry paths exceed the 100-character tar name field, which
            // deep data paths can do.
            tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            
            // A root shell is used because an app's private data directory is not readable by
            // other apps.
            InteractiveShell shell = ShellPool.acquire(context, ShellType.ROOT);
            boolean shellFailed = false;
            try {
                for (FileEntry fileEntry: FileLister.listDirectory(shell, appPackage.applicationInfo.dataDir)) {
                    exportFile(shell, appPackage.applicationInfo.dataDir, fileEntry, tarOut);
                }
            } catch (ShellException e) {
                // The shell is handed back as failed; the output is still closed.
                shellFailed = true;
            } finally {
                ShellPool.release(context, shell, shellFailed);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    Log.d(AppConstants.LOG_TAG, "Failed to close output.");
                }
            }
        }
    }
}
