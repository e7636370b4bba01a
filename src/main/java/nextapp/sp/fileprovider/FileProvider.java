/*
 * Exposes local files through content URIs whose path is the file's absolute filesystem path, so
 * getUri builds a URI and the provider methods read that path straight back with uri.getPath().
 * openFile hands out a descriptor for the named file, query reports one row of name, size and path
 * for it, and getType derives a MIME type from the last path segment. Delete, insert and update
 * change nothing.
 */
package nextapp.sp.fileprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import nextapp.sp.util.MimeTypes;

public class FileProvider
extends ContentProvider {

    /**
     * Column order must match the Object arrays passed to addRow in query: display name, size in
     * bytes, path.
     */
    private static final String[] QUERY_COLUMNS = {
        "_display_name",
        "_size",
        "_data"
    };
    
    public static Uri getUri(Context context, File file, UriMode mode) {
        // DEFAULT falls through to the content branch, so only FILE_REQUIRED yields a file: URI.
        switch (mode) {
        case FILE_REQUIRED:
            return Uri.fromFile(file);
            
        case CONTENT_REQUIRED:
        default:
            return buildContentUri(file);
        }    
    }
    
    private static Uri buildContentUri(File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority("nextapp.sp.FileProvider")
            .path(file.getAbsolutePath())
            .build();
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return MimeTypes.getMimeType(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
    throws FileNotFoundException {
        String path = uri.getPath();
        File file = new File(path);
        
        // Only a file that exists is opened; the requested mode is not consulted and the
        // descriptor is opened read-write.
        if (!file.exists()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor mc = new MatrixCursor(QUERY_COLUMNS, 1);
        String path = uri.getPath();
        if (path == null) {
            mc.addRow(new Object[]{null, -1L, null});
            return mc;
        }
        
        String name = null;
        // The name is the text after the last slash, e.g. "a.txt" for /sdcard/a.txt; a path with
        // no slash leaves the name null.
        int l = path.lastIndexOf('/');
        if (l != -1) name = path.substring(l + 1);
        
        File file = new File(path);
        // Size is -1 when the file does not exist, the same value used for a URI without a path.
        mc.addRow(new Object[]{name, file.exists() ? file.length() : -1L, path});
        return mc;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    public enum UriMode {
        DEFAULT,
        CONTENT_REQUIRED,
        FILE_REQUIRED
    }
}
