/*
 * Checks the storage readers against the host. The mount table must have a root entry with a
 * filesystem type, and the primary storage root must be a real folder. FilesystemStats must report
 * the host's figures for "/", which are first fed to ShadowStatFs.
 */
package nextapp.sp.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void mountsRootsAndFreeSpace() throws Exception {
        MountTable.MountEntry root = MountTable.getInstance().getMount("/");
        assertNotNull(root);
        assertTrue(root.getFsType().length() > 0);

        StorageRoots roots = StorageRoots.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(new File(roots.getPrimaryRoot().getPath()).isDirectory());

        // StatFs is served by the host: it is given this machine's figures for "/".
        File rootDir = new File("/");
        int blockSize = ShadowStatFs.BLOCK_SIZE;
        // Sizes are passed as block counts cut to int.
        ShadowStatFs.registerStats("/", (int) (rootDir.getTotalSpace() / blockSize),
                (int) (rootDir.getFreeSpace() / blockSize), (int) (rootDir.getUsableSpace() / blockSize));
        FilesystemStats stats = new FilesystemStats("/");
        // totalBytes comes back in whole blocks: 10000 bytes with 4096-byte blocks gives 2 blocks,
        // or 8192 bytes.
        assertEquals(rootDir.getTotalSpace() / blockSize * blockSize, stats.totalBytes);
        // Used space is derived as total minus available.
        assertEquals(stats.totalBytes - stats.availableBytes, stats.usedBytes);
        assertTrue(stats.availableBytes > 0);
    }
}
