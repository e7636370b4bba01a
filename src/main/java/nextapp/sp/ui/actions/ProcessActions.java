/*
 * Static helpers that launch system screens or broadcasts for a package, and end processes without
 * blocking the UI thread. The kill, stop and force-stop helpers each start a new thread, build a
 * ProcessKiller there and run its blocking call. They report the result through showToast, which
 * posts to the main looper. Apart from killAll, each of them then sends
 * ACTION_PROCESS_STATE_CHANGED through LocalBroadcastManager; killProcess and forceStopProcess
 * send it only on success. showKillDialog is the interactive entry: it reads the chosen radio
 * option and routes to forceStopProcess or killProcess.
 */
package nextapp.sp.ui.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import java.util.Collection;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.ProcessKiller;

public final class ProcessActions {

    /**
     * Runs restartInactivePackages off the UI thread and reports how many packages were restarted.
     * restartCount is passed twice: once to pick the plural form and once as the format argument,
     * so a count of 3 selects the plural text and fills in "3".
     */
    public static void killAll(final Context context, final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProcessKiller killer = new ProcessKiller(context);
                final int restartCount = killer.restartInactivePackages();
                showToast(context, view, context.getResources().getQuantityString(R.plurals.app_toast_process_end_all, restartCount, restartCount));
            }
        }).start();
    }

    public static void openMarketPage(Context context, String packageName) {
        // A null package name returns silently, with no toast.
        if (packageName == null) {
            return;
        }
        try {
            // The market: URI needs an installed app to handle it. If there is none, startActivity
            // throws ActivityNotFoundException, which is caught below and shown as an error toast.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException activityNotFoundException) {
            ToastHelper.showToast(context, R.string.error_activity_not_found);
        }
    }

    /**
     * Shows a dialog offering force stop, SIGTERM or SIGKILL. A pid of -1 means there is no
     * process to signal, so only force stop can do anything. packageForceStopCapable decides
     * whether force stop is offered and preselected; if it is not, terminate is preselected
     * instead.
     */
    public static void showKillDialog(final Context context, final String packageName, final int pid, boolean packageForceStopCapable, final View view) {
        // The click listener finds the radio buttons through this dialog reference, so the dialog
        // has to be created before the listener is attached with setButton.
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setTitle(R.string.kill_dialog_title)
                .setView(R.layout.dialog_kill)
                .setNegativeButton(R.string.generic_cancel, null)
                .create();

        String actionText = context.getString(R.string.kill_dialog_action_kill);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {

                // Force stop needs a package name, so when packageName is null the force-stop
                // option is treated as unchecked even if it is selected.
                boolean forcestop = packageName != null && ((RadioButton) dialog.findViewById(R.id.option_force_stop)).isChecked();
                boolean kill = ((RadioButton) dialog.findViewById(R.id.option_kill)).isChecked();
                boolean term = ((RadioButton) dialog.findViewById(R.id.option_term)).isChecked();

                if (forcestop) {
                    forceStopProcess(context, packageName, view);
                    return;
                }

                // Without a pid the signal options have nothing to target, so the click does
                // nothing.
                if (pid == -1) {
                    return;
                }

                // term is tested before kill, so terminate wins if both report checked. If neither
                // is checked, nothing happens.
                if (term) {
                    killProcess(context, pid, false, view);
                } else if (kill) {
                    killProcess(context, pid, true, view);
                }
            }
        };

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, actionText, onClickListener);
        // The views from setView are only built once the dialog is shown, so the findViewById
        // adjustments below must come after show().
        dialog.show();

        if (packageForceStopCapable) {
            RadioButton fsb = (RadioButton) dialog.findViewById(R.id.option_force_stop);
            fsb.setChecked(true);
            // When force stop is possible but there is no pid, both signal options are hidden and
            // the force-stop radio is relabelled with the plain option text.
            if (pid == -1) {
                fsb.setText(R.string.kill_dialog_option_force_stop);
                dialog.findViewById(R.id.option_term).setVisibility(View.GONE);
                dialog.findViewById(R.id.option_kill).setVisibility(View.GONE);
            }
        } else {
            // Without force stop, that option is hidden and terminate becomes the default.
            dialog.findViewById(R.id.option_force_stop).setVisibility(View.GONE);
            ((RadioButton) dialog.findViewById(R.id.option_term)).setChecked(true);
        }
    }

    /**
     * The result of restartPackage is not checked, so the "ended" toast and the state-change
     * broadcast are sent whether or not it worked.
     */
    public static void stopProcess(final Context context, final String packageName, final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ProcessKiller(context).restartPackage(packageName);
                showToast(context, view, context.getString(R.string.app_toast_process_ended));
                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppConstants.ACTION_PROCESS_STATE_CHANGED));
            }
        }).start();
    }

    /**
     * One ProcessKiller is reused for every name. A single toast and a single broadcast follow the
     * whole loop, not one per package. An empty collection still shows the toast and sends the
     * broadcast.
     */
    public static void stopProcesses(final Context context, final Collection<String> packageNames, final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProcessKiller killer = new ProcessKiller(context);
                for (String packageName : packageNames) {
                    killer.restartPackage(packageName);
                }
                showToast(context, view, context.getString(R.string.app_toast_process_ended));
                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppConstants.ACTION_PROCESS_STATE_CHANGED));
            }
        }).start();
    }

    /**
     * Catching RuntimeException covers both ActivityNotFoundException and SecurityException;
     * either one is reported as false.
     */
    public static boolean openAccessibilitySettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * sigkill selects a hard kill (true) or a terminate signal (false) for killPid. The boolean
     * result picks the success message for that signal or the failure toast.
     */
    private static void killProcess(final Context context, final int pid, final boolean sigkill, final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = new ProcessKiller(context).killPid(pid, sigkill);
                if (success) {
                    int messageId = sigkill ? R.string.app_toast_process_ended_sigkill : R.string.app_toast_process_ended_sigterm;
                    showToast(context, view, context.getString(messageId));
                    android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppConstants.ACTION_PROCESS_STATE_CHANGED));
                } else {
                    showToast(context, view, context.getString(R.string.app_toast_process_killed_fail));
                }
            }
        }).start();
    }

    /**
     * Callers run on worker threads, so the UI work is posted to the main looper. A null view
     * falls back to a toast. Duration 0 is Snackbar.LENGTH_LONG.
     */
    private static void showToast(final Context context, final View view, final String message) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    ToastHelper.showToast(context, message);
                } else {
                    Snackbar.make(view, message, 0).show();
                }
            }
        });
    }

    /**
     * Checks that the package is installed first. A NameNotFoundException shows a generic toast
     * and skips the launch. If the details screen cannot be resolved, only a warning is logged.
     */
    public static void openAppDetails(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ToastHelper.showToast(context, R.string.error_generic_operation_not_completed);
            return;
        }

        try {
            context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName)));
        } catch (ActivityNotFoundException e) {
            Log.w(AppConstants.LOG_TAG, "Cannot start application details activity.", e);
        }
    }

    public static boolean openDeviceInfoSettings(Context context) {
        try {
            context.startActivity(new Intent("android.settings.DEVICE_INFO_SETTINGS"));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean openDevelopmentSettings(Context context) {
        try {
            context.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Broadcasts the SECRET_CODE action with the code carried in the android_secret_code URI. A
     * true result only means the broadcast was sent, not that any receiver handled it. The next
     * two methods do the same with other codes.
     */
    public static boolean sendSecretCode426(Context context) {
        try {
            context.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://426")));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean sendSecretCode759(Context context) {
        try {
            context.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://759")));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean sendSecretCode4636(Context context) {
        try {
            context.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://4636")));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean openUsageAccessSettings(Context context) {
        try {
            context.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * ArchiveManager.updateTimestamp is called before the uninstall screen opens. Unlike the other
     * launchers, an ActivityNotFoundException here is not caught and reaches the caller.
     */
    public static void uninstallPackage(Context context, String packageName) {
        ArchiveManager.updateTimestamp();
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        context.startActivity(uninstallIntent);
    }

    /**
     * Runs forceStopPackage on a worker thread. Its boolean result chooses between the force-stop
     * success toast plus broadcast, and the failure toast.
     */
    private static void forceStopProcess(final Context context, final String packageName, final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = new ProcessKiller(context).forceStopPackage(packageName);
                if (success) {
                    showToast(context, view, context.getString(R.string.app_toast_process_ended_force_stop));
                    android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppConstants.ACTION_PROCESS_STATE_CHANGED));
                } else {
                    showToast(context, view, context.getString(R.string.app_toast_process_killed_fail));
                }
            }
        }).start();
    }
}
