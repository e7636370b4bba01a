/*
 * Action dialog for one app entry, where each button dismisses the dialog and then starts its
 * action for the entry's package. Which buttons appear depends on the kind and on whether the
 * entry is a system item. A non-system APP entry gets six buttons and a non-system HISTORY entry
 * gets three (details, control panel, store). A system entry gets two (details and store). The
 * archive action reports completion through the optional listener.
 */
package nextapp.sp.ui.app2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.base.ScrollableDialog;

public class AppDialog extends ScrollableDialog {

    public interface ArchiveListener {

        void onArchived(AppEntry app, File archive);
    }

    /**
     * Where the dialog is called from determines options such as uninstall menu item.
     */
    public enum ItemKind {
        HISTORY,
        APP
    }

    /**
     * Read when the archive finishes rather than when the button is built, so setListener may be
     * called after construction; if it is null, the archive is still made but no one is notified.
     */
    private ArchiveListener listener;

    public AppDialog(final Context context, final AppEntry app, final ItemKind kind, final AppConstants.EventType eventType) {
        super(context);

        setTitle(app.getLabel());
        setIcon(app.getIcon(context));

        addButton(R.string.action_app_details, R.drawable.ic_context_details, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AppLauncher.startAppActivityDefault(context, app.getPackageName(), -1, true, eventType);
            }
        });

        // The open, archive and uninstall buttons share this test: they appear only for APP kind
        // and never for system items.
        if (kind == ItemKind.APP && !app.isSystemItem()) {
            addButton(R.string.action_open_app, R.drawable.ic_context_open_app, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    AppLauncher.launchApp(context, app.getPackageName());
                }
            });
        }

        // Shown for every non-system entry, whatever the kind.
        if (!app.isSystemItem()) {
            addButton(R.string.action_control_panel, R.drawable.ic_context_control_panel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ProcessActions.openAppDetails(context, app.getPackageName());
                }
            });
        }

        addButton(R.string.action_play_store, R.drawable.ic_context_store, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ProcessActions.openMarketPage(context, app.getPackageName());
            }
        });

        if (kind == ItemKind.APP && !app.isSystemItem()) {
            addButton(R.string.action_archive_create, R.drawable.ic_context_archive_create, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before archiving starts; ArchiveCreator shows its own confirmation
                    // and progress dialogs with the same context.
                    dismiss();

                    ArchiveCreator creator = new ArchiveCreator(context);
                    creator.create(app, new ArchiveCreator.ArchiveCallback() {
                        @Override
                        public void onArchiveCreated(File archiveFile) {
                            if (listener != null) {
                                listener.onArchived(app, archiveFile);
                            }
                        }
                    });
                }
            });
        }

        if (kind == ItemKind.APP && !app.isSystemItem()) {
           addButton(R.string.action_uninstall, R.drawable.ic_context_uninstall, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ProcessActions.uninstallPackage(context, app.getPackageName());
                }
            });
        }

        clearContent();

        // A null listener still closes the dialog, as AlertDialog buttons dismiss by default.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.generic_cancel), (DialogInterface.OnClickListener) null);
    }

    public void setListener(ArchiveListener listener) {
        this.listener = listener;
    }

}
