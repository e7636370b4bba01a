/*
 * Builds the long-press action dialog for one process entry, titled with the given name and icon.
 * The constructor adds buttons in a fixed order. App details is always present. Open app, control
 * panel, end process and the store page appear only when the entry's label was resolved. Force
 * stop/kill appears only when root is enabled in preferences. Each button's handler dismisses the
 * dialog and then hands the entry's label (plus pid, resolved flag or anchor view where needed) to
 * AppLauncher or ProcessActions. The dialog ends with a cancel button.
 */
package nextapp.sp.ui.live;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.process2.ProcessEntry;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.base.ScrollableDialog;

public class AppContextMenu extends ScrollableDialog {
    /**
     * The anchor view is kept only for the end-process and kill actions, which pass it on to
     * ProcessActions.
     */
    public AppContextMenu(final Context context, final ProcessEntry p, final String processName, Drawable icon, final View anchor) {
        super(context);

        setTitle(processName);
        setIcon(icon);

        AppPreferences appPreferences = AppPreferences.from(context);

        addButton(R.string.action_app_details, R.drawable.ic_context_details, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every handler dismisses first, so the menu is gone before the next screen or
                // dialog opens.
                dismiss();
                AppLauncher.startAppActivityDefault(context, p.label, p.pid, p.labelResolved, AppConstants.EventType.STATUS);
            }
        });

        // The next four buttons share this check because each needs the label to name a real
        // package; an unresolved entry gets only details and, with root, kill.
        if (p.labelResolved) {
            addButton(R.string.action_open_app, R.drawable.ic_context_open_app, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    AppLauncher.launchApp(context, p.label);
                }
            });
        }

        if (p.labelResolved) {
            addButton(R.string.action_control_panel, R.drawable.ic_context_control_panel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ProcessActions.openAppDetails(context, p.label);
                }
            });
        }

        if (p.labelResolved) {
            addButton(R.string.action_end_process, R.drawable.ic_context_end_process, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ProcessActions.stopProcess(context, p.label, anchor);
                }
            });
        }

        if (p.labelResolved) {
            addButton(R.string.action_play_store, R.drawable.ic_context_store, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ProcessActions.openMarketPage(context, p.label);
                }
            });
        }

        // Kill depends on the root preference, not on labelResolved, and it passes the resolved
        // flag through so the kill dialog can handle both cases.
        if (appPreferences.isRootEnabled()) {
            addButton(R.string.action_force_stop_kill, R.drawable.ic_context_kill_process, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ProcessActions.showKillDialog(context, p.label, p.pid, p.labelResolved, anchor);
                }
            });
        }

        clearContent();
        // No click listener is attached, so cancel does nothing beyond the dialog's own button
        // handling.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.generic_cancel), (DialogInterface.OnClickListener) null);
    }
}
