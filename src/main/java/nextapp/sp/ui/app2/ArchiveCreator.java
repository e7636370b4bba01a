/*
 * Archives an installed package through ArchiveManager while showing progress, and reports the
 * resulting file to a callback. create first checks for an archive with the same package and
 * version code. If one exists, it asks for confirmation before runArchive runs. runArchive does
 * the work on an AsyncTask and handles the outcome on the main thread.
 */
package nextapp.sp.ui.app2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.ArchiveManager;

/**
 * Utility class used to create an archive for an installed package.
 */
public class ArchiveCreator {

    public interface ArchiveCallback {
        void onArchiveCreated(File archiveFile);
    }

    private final ArchiveManager archiver;
    private final Context context;

    public ArchiveCreator(Context context) {
        this.context = context;
        archiver =  new ArchiveManager(context);
    }

    /**
     * Shows an indeterminate progress dialog and creates the archive in doInBackground. In
     * onPostExecute it closes the dialog and either calls back with the file or shows an error
     * alert naming the app. The callback is called only on success.
     */
    private void runArchive(final AppEntry app, final ArchiveCallback callback) {
        final ProgressDialog progress = ProgressDialog.show(context, "",
                context.getString(R.string.app_progress_archiving), true);

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            // Written in doInBackground and read in onPostExecute, carrying the file from the
            // worker thread to the main thread.
            File archiveFile;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    archiveFile = archiver.createArchive(app.getPackageName());
                    return true;
                } catch (IOException e) {
                    Log.d(AppConstants.LOG_TAG, "Archive error.", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                progress.dismiss();

                if (success) {
                    callback.onArchiveCreated(archiveFile);
                } else {
                    new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                            .setMessage(context.getString(R.string.app_alert_archive_error_format,
                                    app.getLabel()))
                            .setPositiveButton(R.string.generic_ok, null)
                            .show();
                }
            }
        };

        task.execute((Void) null);
    }

    /**
     * Create archive, possibly warning the user that a prior archive will be overwritten.
     *
     * @param app An entry for the application to archive.
     * @param callback A callback to be notified of archive completion.
     */
    public void create(final AppEntry app, final ArchiveCallback callback) {
        // Matched by package name and version code, so an archive of a different version does not
        // trigger the warning.
        boolean priorExists = archiver.archiveVersionExists(app.getPackageName(), app.getVersionCode());

        if (priorExists) {
            // Cancel closes the prompt without archiving, and the callback is then never called.
            new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                    .setTitle(R.string.app_archive_create_overwrite_title)
                    .setMessage(R.string.app_archive_create_overwrite_message)
                    .setPositiveButton(R.string.app_archive_create_overwrite_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runArchive(app, callback);
                        }
                    }).setNegativeButton(R.string.generic_cancel, null)
                    .show();

        } else {
            runArchive(app, callback);
        }
    }
}
