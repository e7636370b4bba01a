/*
 * Takes one StatFs snapshot of the filesystem holding a path and derives total, available and used
 * bytes from its block counts.
 */
package nextapp.sp.storage;

import android.os.StatFs;

import java.io.IOException;

public class FilesystemStats {

    public final long totalBytes;
    public final long usedBytes;
    public final long availableBytes;
    public final int blockSize;
    public final int blockCount;
    
    public FilesystemStats(String path) throws IOException {
        super();
        StatFs statFs;
        try {
            statFs = new StatFs(path);
        } catch( RuntimeException e2 ) {
            throw new IOException("Cannot stat filesystem: " + path);
        }
        blockSize = statFs.getBlockSize();
        blockCount = statFs.getBlockCount();
        // Widening to long first keeps 1,000,000 blocks of 4096 bytes at 4,096,000,000 instead of
        // overflowing int.
        totalBytes = Math.max(0, (long)blockCount * (long)blockSize);
        availableBytes = Math.max(
                0, (long)statFs.getAvailableBlocks() * blockSize);
        // Used is whatever is not available, clamped so it never goes negative.
        usedBytes = Math.max(0, totalBytes - availableBytes);
    }
}
