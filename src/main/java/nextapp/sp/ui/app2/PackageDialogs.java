/*
 * Shows confirmation dialogs for turning a whole package on or off and for changing which of a
 * package's services are enabled, then performs the chosen change on a TaskThread. Each public
 * dialog's positive button hands off to setPackageEnabled or applyServiceChanges. Those methods
 * create a Handler inside the click handler, on the dialog's thread, and call PackageEnabler from
 * the task. They then post onSuccess or onError back through that Handler, so the Callback always
 * hears the result on the thread that showed the dialog.
 */
package nextapp.sp.ui.app2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collection;

import nextapp.sp.AppConstants;
import nextapp.sp.ApplicationException;
import nextapp.sp.R;
import nextapp.sp.apps.AppData;
import nextapp.sp.apps.ArchiveManager;
import nextapp.shell.PackageEnabler;
import nextapp.sp.task.TaskException;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.actions.LayoutHelper;

public final class PackageDialogs {
    /**
     * Receives the progress of a change. onStart is called only by setPackageEnabled, before its
     * task starts. onSuccess or onError is posted when PackageEnabler returns or throws
     * ApplicationException. onCancel2 is called only from the service edit dialog's cancel paths.
     */
    public interface Callback {
        void onStart();
        void onError(Exception error);
        void onSuccess();
        void onCancel2();
    }

    /**
     * Lists the services that will be enabled and disabled, and applies both lists only if the
     * user presses Apply; cancelling or dismissing reports onCancel2 instead.
     */
    public static void showServiceEditDialog(final Context context, final String packageName,
            final Collection<String> enableServices, final Collection<String> disableServices,
            final Callback callback) {
        ScrollView scrollView = new ScrollView(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with the ScrollView as root attaches the layout to it, which is why the two
        // section layouts can be found on scrollView directly.
        inflater.inflate(R.layout.dialog_service_edit, scrollView);
        LinearLayout disableLayout = (LinearLayout) scrollView.findViewById(R.id.disable_layout);
        LinearLayout enableLayout = (LinearLayout) scrollView.findViewById(R.id.enable_layout);

        // 16 dp converted to pixels for the current density, used as the left indent of every
        // listed service name.
        int margin = LayoutHelper.dpToPixels(context, 16);

        // An empty collection hides its whole section rather than showing it with no entries; the
        // disable section below follows the same rule.
        if (enableServices.size() == 0) {
            enableLayout.setVisibility(View.GONE);
        } else {
            for (String serviceClassName : enableServices) {
                TextView tv = new TextView(context);
                tv.setText(serviceClassName);
                tv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(false, margin, 0, 0, 0));
                enableLayout.addView(tv);
            }
        }

        if (disableServices.size() == 0) {
            disableLayout.setVisibility(View.GONE);
        } else {
            for (String serviceClassName : disableServices) {
                TextView tv = new TextView(context);
                tv.setText(serviceClassName);
                tv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(false, margin, 0, 0, 0));
                disableLayout.addView(tv);
            }
        }

        DialogInterface.OnClickListener applyListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                applyServiceChanges(context, packageName, enableServices, disableServices, callback);
            }
        };

        new AlertDialog.Builder(context, R.style.AlertDialogStyle)
            .setTitle(R.string.app_services_edit_confirm_dialog_title)
            .setView(scrollView)
            .setPositiveButton(R.string.app_services_edit_confirm_dialog_option_apply, applyListener)
            .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.onCancel2();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    callback.onCancel2();
                }
            })
        .show();
    }

    /**
     * Asks the user to confirm enabling or disabling the package described by appData, then
     * changes its state in the background through setPackageEnabled.
     */
    public static void confirmEnableChange(final Context context, final AppData appData,
            final boolean enable, final Callback callback) {
        // Runs before the state check, so it happens even when the call returns without showing a
        // dialog.
        ArchiveManager.updateTimestamp();

        boolean enableState = appData.isEnabled();
        // When the package is already in the requested state, no dialog is shown and the callback
        // receives nothing.
        if (enableState == enable) {
            // Already in requested state.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setTitle(appData.getLabel())
                .setIcon(appData.getIcon(context))
                .setNegativeButton(R.string.generic_cancel, null);

        DialogInterface.OnClickListener okListener;

        if (enable) {
            builder.setMessage(R.string.app_enable_dialog_message);
            okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    setPackageEnabled(context, appData.getPackageName(), true, callback);
                }
            };
        } else {
            int messageId;
            // The checks go from most to least specific: an app with both systemApp and systemFlag
            // set gets the system_internal message, because the systemApp test comes first.
            if (appData.systemApp) {
                messageId = R.string.app_disable_dialog_message_system_internal;
            } else if (appData.systemFlag) {
                messageId = R.string.app_disable_dialog_message_system;
            } else {
                messageId = R.string.app_disable_dialog_message_user;
            }

            builder.setMessage(messageId);
            okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    setPackageEnabled(context, appData.getPackageName(), false, callback);
                }
            };
        }

        builder.setPositiveButton(R.string.generic_ok, okListener);
        builder.show();
    }

    /**
     * Reports onStart at once, then runs the PackageEnabler call on a TaskThread and posts the
     * outcome to the callback.
     */
    private static void setPackageEnabled(final Context context, final String packageName,
            final boolean enabled, final Callback callback) {
        callback.onStart();
        // A no-argument Handler binds to the current thread's Looper; since this runs from a
        // dialog click, results come back on the UI thread.
        final Handler handler = new Handler();
        TaskThread t = new TaskThread(PackageDialogs.class,
                context.getString(R.string.task_description_package_management)) {
            @Override
            public void runCallback() {
                try {
                    PackageEnabler.setPackageEnabled(context, packageName, enabled);
                    // With no callback, success has nobody to notify, so nothing is posted.
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }
                } catch (final ApplicationException e) {
                    // Without a callback, a failure is only logged and nothing is posted.
                    if (callback == null) {
                        Log.w(AppConstants.LOG_TAG, "Failed to set package enabled state.", e);
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Applies every service change in one background task and reports once, after all calls
     * succeed or at the first ApplicationException.
     */
    private static void applyServiceChanges(final Context context, final String packageName,
            final Collection<String> enableServices, final Collection<String> disableServices,
            final Callback callback) {
        final Handler handler = new Handler();
        TaskThread t = new TaskThread(PackageDialogs.class,
                context.getString(R.string.task_description_package_management)) {
            @Override
            public void runCallback() {
                try {
                    // Enables run before disables, and the first failure stops the rest. For
                    // example, if the second of three enables throws, the first stays enabled, and
                    // the third and every disable are never attempted.
                    for (String className : enableServices) {
                        PackageEnabler.setComponentEnabled(context, packageName, className, true);
                    }
                    for (String className : disableServices) {
                        PackageEnabler.setComponentEnabled(context, packageName, className, false);
                    }
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }
                } catch (final ApplicationException e) {
                    if (callback == null) {
                        Log.w(AppConstants.LOG_TAG, "Failed to set package enabled state.", e);
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
        t.start();
    }
}
