/*
 * Robolectric tests that run real shell commands through a pooled shell on the host machine. One
 * compares uname -r against the kernel release file and KernelInfo; the other lists a temp
 * directory through FileLister. Each acquires a shell and releases it in finally, so it is
 * released even when a command throws.
 */
package nextapp.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nextapp.sp.hardware.KernelInfo;

@RunWith(RobolectricTestRunner.class)
public class ShellPoolTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pooledShellRunsCommand() throws Exception {
        // The expected value comes straight from the host's proc file, so the test depends on
        // running where that file exists.
        String release = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/osrelease"))).trim();
        InteractiveShell shell = ShellPool.acquire(context, ShellType.USER);
        try {
            assertEquals(release, shell.execToString("uname -r"));
        } finally {
            ShellPool.release(context, shell, false);
        }
        assertTrue(KernelInfo.getKernelVersion().contains(release));
    }

    @Test
    public void fileListerListsFolder() throws Exception {
        File dir = Files.createTempDirectory("lister").toFile();
        FileWriter w = new FileWriter(new File(dir, "five.txt"));
        w.write("12345");
        w.close();
        // One five-byte file and one subdirectory give exactly two entries to check.
        new File(dir, "sub").mkdir();

        InteractiveShell shell = ShellPool.acquire(context, ShellType.USER);
        FileEntry[] entries;
        try {
            entries = FileLister.listDirectory(shell, dir.getAbsolutePath());
        } finally {
            ShellPool.release(context, shell, false);
        }
        assertEquals(2, entries.length);
        for (FileEntry entry : entries) {
            if (entry.path.startsWith("five.txt")) {
                assertEquals(FileType.FILE, entry.type);
                assertEquals(5L, entry.size);
                assertTrue(entry.modified > 0);
            } else {
                // Directories are reported with a trailing slash.
                assertEquals("sub/", entry.path);
                assertEquals(FileType.DIRECTORY, entry.type);
            }
        }
    }
}
