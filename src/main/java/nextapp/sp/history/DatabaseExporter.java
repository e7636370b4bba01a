/*
 * Copies the app's SQLite history file, the one RecordDatabaseHelper opens, to the given
 * destination file.
 */
package nextapp.sp.history;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import nextapp.sp.util.FileUtils;

public final class DatabaseExporter {
    public static void exportDatabase(Context context, File dest) throws IOException {
        File src = context.getDatabasePath("SystemRecord.db");
        FileUtils.copyFile(src, dest);
    }
}
