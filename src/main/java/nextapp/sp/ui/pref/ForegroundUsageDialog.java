/*
 * Asks the user to confirm, then on a background thread uses SettingsWriter to write the secure
 * setting enabled_accessibility_services. The value names this app's AccessibilityMonitorService
 * component. The outcome is posted back to the UI thread through a Handler. On success the
 * callback's onEnabled runs. On failure only an error dialog is shown, and the callback hears
 * nothing. The callback may be null.
 */
package nextapp.sp.ui.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.IOException;

import nextapp.sp.R;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.shell.SettingsWriter;

public final class ForegroundUsageDialog {
    public interface ForegroundUsageCallback {
        void onEnabled();
    }

    public static void show(final Context context, final ForegroundUsageCallback callback) {
        new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setTitle(R.string.settings_root_foreground_usage_enable_title)
                .setMessage(R.string.settings_root_foreground_usage_enable_message)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Handler is built on the UI thread inside onClick, so the later post
                        // runs there and can show dialogs.
                        final Handler handler = new Handler();

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = true;

                                try {
                                    // The value takes the form package name, then a slash, then
                                    // the fully qualified service class name.
                                    SettingsWriter.putSetting(context, "secure",
                                            "enabled_accessibility_services",
                                            context.getPackageName() + "/" + AccessibilityMonitorService.class.getName());
                                } catch (IOException e) {
                                    // Only an IOException from the write is turned into a failure
                                    // result.
                                    success = false;
                                }

                                final boolean finalSuccess = success;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalSuccess) {
                                            if (callback != null) {
                                                callback.onEnabled();
                                            }
                                        } else {
                                            // The failure path shows this message only, and
                                            // ForegroundUsageCallback has no failure method to
                                            // call.
                                            new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                                                    .setMessage(R.string.settings_root_foreground_usage_enable_error)
                                                    .setPositiveButton(R.string.generic_ok, null)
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
