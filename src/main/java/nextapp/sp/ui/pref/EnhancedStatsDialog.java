/*
 * Shows a non-cancelable confirmation dialog. When the user presses OK, a background thread asks
 * ArchiveManager to grant three permissions to the app's own package. It then posts the combined
 * result back to the UI thread through a Handler. If all three grants succeed, the callback's
 * onSuccess runs. Otherwise an error dialog appears, and dismissing it runs onFailure. Pressing
 * Cancel only closes the dialog and calls neither callback method, and the callback may be null.
 */
package nextapp.sp.ui.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import nextapp.sp.R;
import nextapp.sp.apps.ArchiveManager;

public final class EnhancedStatsDialog {
    public interface EnhancedStatsCallback {
        void onSuccess();

        void onFailure();
    }

    public static void show(final Context context, final EnhancedStatsCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setTitle(R.string.settings_root_enhanced_stats_enable_title);

        // Because the dialog is not cancelable, back presses and outside touches cannot close it,
        // so it ends only through OK or Cancel.
        builder.setMessage(R.string.settings_root_enhanced_stats_enable_message)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Handler is created inside onClick on the UI thread, so it is bound
                        // to the main looper. Posting to it from the worker thread brings the
                        // result back where dialogs and callbacks may run.
                        final Handler handler = new Handler();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ArchiveManager archiveManager = new ArchiveManager(context);
                                // A compound &= always evaluates its right side, so all three
                                // grants are attempted even after one fails. success stays true
                                // only if every call returns true.
                                boolean success = true;
                                success &= archiveManager.setPermissionGranted(
                                        context.getPackageName(), "android.permission.DUMP", true);
                                success &= archiveManager.setPermissionGranted(
                                        context.getPackageName(), "android.permission.PACKAGE_USAGE_STATS", true);
                                success &= archiveManager.setPermissionGranted(
                                        context.getPackageName(), "android.permission.INTERACT_ACROSS_USERS", true);
                                // The result is copied into a final local so the posted anonymous
                                // Runnable can read it.
                                final boolean finalSuccess = success;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalSuccess) {
                                            if (callback != null) {
                                                callback.onSuccess();
                                            }
                                        } else {
                                            // onFailure is tied to dismissal rather than to the OK
                                            // button, so it fires however the error dialog is
                                            // closed.
                                            new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                                                    .setMessage(R.string.settings_root_enhanced_stats_enable_error)
                                                    .setPositiveButton(R.string.generic_ok, null)
                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            if (callback != null) {
                                                                callback.onFailure();
                                                            }
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                });
                            }
                        });
                        t.start();
                    }
                })
                .setNegativeButton(R.string.generic_cancel, null)
                .show();
    }
}
