package nextapp.sp.ui.actions;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nextapp.sp.AppConstants;
import nextapp.sp.util.FormatUtils;

/**
 * This class provides digest operations on files such as MD5 computations.
 * 
 */
public final class FileDigest {
    /**
     * Compute the digest of a <code>File</code> and return the result as a string.
     * 
     * @param digestName the digest to use, compatible with <code>MessageDigest.getInstance()</code>
     * @param delimit true if the result should be delimited with colons, suitable for presentation
     * @return string representation of the digest, or null if it couldn't be computed
     */
    public static String computeDigestHex(String digestName, File file, boolean delimit) {
        byte[] digest = computeDigest(digestName, file);
        if (digest == null) {
            return null;
        }

        // Passes ':' as the separator only when delimit is true, and null otherwise.
        return FormatUtils.bytesToHex(digest, delimit ? Character.valueOf(':') : null);
    }

    /**
     * Compute the digest of a <code>File</code>.
     * 
     * @param digestName the digest to use, compatible with <code>MessageDigest.getInstance()</code>
     * @return the computed digest, or null if it couldn't be computed
     */
    public static byte[] computeDigest(String digestName, File file) {
        // Returns null rather than throwing for a missing or unreadable file, an unknown algorithm
        // or an I/O error. Only the last two cases are logged.
        FileInputStream fin = null;
        try {
            if (!file.exists()) {
                return null;
            }

            if (!file.canRead()) {
                return null;
            }

            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance(digestName);
                digest.reset();
                fin = new FileInputStream(file);
                // Reads in 4096-byte chunks, so a large file is never held in memory all at once.
                byte[] b = new byte[0x1000];
                int read;
                while ((read = fin.read(b)) != -1) {
                    digest.update(b, 0, read);
                }
                // The finally block closes the stream again. A second close on an already closed
                // FileInputStream has no effect.
                fin.close();
                return digest.digest();
            } catch (NoSuchAlgorithmException nsae) {
                Log.e(AppConstants.LOG_TAG, "Cannot create MD5 MessageDigest.", nsae);
                return null;
            }
        } catch (IOException e) {
            Log.e(AppConstants.LOG_TAG, "IO Error.", e);
            return null;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ioe) {
                    Log.e(AppConstants.LOG_TAG, "Exception closing stream.", ioe);
                }
            }
        }
    }

}
