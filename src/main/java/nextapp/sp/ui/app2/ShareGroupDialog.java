/*
 * Lets the user pick one package from a group of packages that share a user ID. Each static show
 * method resolves a package or group name to a uid through PackageRegistry. If the uid maps to a
 * single package, the method acts on it at once; otherwise it opens this dialog listing the group.
 * The constructor builds the title, a Close button and a RecyclerView, then starts a TaskThread
 * that runs loadItems. loadItems sorts the packages and posts populateList through a Handler made
 * on the constructing thread. The AppClickListener from the show method is handed to every card
 * and decides what selecting an app does.
 */
package nextapp.sp.ui.app2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.SharedUserIds;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.view.MarginDecoration;
import nextapp.sp.util.LongRange;

public class ShareGroupDialog extends AlertDialog {
    /**
     * An inner class, so icon and label are looked up in the enclosing dialog's packageRegistry on
     * every call. Version code, enabled state and system flag are fixed values, not read from the
     * package.
     */
    private class PackageItem implements AppEntry, Comparable  {
        private final String packageName;

        private PackageItem(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Orders items by label text and uses the package name only when neither item has a label.
         */
        public int compareWith(PackageItem other) {
            if (this == other || equals(other)) {
                return 0;
            }
            CharSequence label = getLabel();
            CharSequence otherLabel = other.getLabel();
            // An item with a label compares greater than one without. For example, "Alpha" against
            // a null label returns 1, so unlabeled items sort first, and two unlabeled items fall
            // back to package name order.
            if (label == null || otherLabel == null) {
                if (label != null) {
                    return 1;
                }
                if (otherLabel != null) {
                    return -1;
                }
                return packageName.compareTo(other.packageName);
            }
            return String.valueOf(label).compareTo(String.valueOf(otherLabel));
        }

        @Override
        public int compareTo(Object another) {
            return compareWith((PackageItem) another);
        }

        @Override
        public Drawable getIcon(Context context) {
            return packageRegistry.getAppIcon(packageName);
        }

        @Override
        public CharSequence getLabel() {
            return packageRegistry.getAppLabel(packageName);
        }

        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public int getVersionCode() {
            return 0;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isSystemItem() {
            return false;
        }
    }

    /**
     * Opens the app-details screen for the package, or for the package the user picks when the uid
     * covers several.
     */
    public static void showControlPanelDialog(Context context, String packageOrSharedGroupName, PackageRegistry packageRegistry) {
        int sharedUserId = packageRegistry.getUid(packageOrSharedGroupName);
        // A uid of -1 ends the call without any dialog or message; a null package set below does
        // the same.
        if (sharedUserId == -1) {
            return;
        }
        Set<String> packages = packageRegistry.getPackageNames(sharedUserId);
        if (packages == null) {
            return;
        }
        // Only exactly one package skips the dialog; an empty set falls through to the dialog
        // branch and yields a list with no cards.
        if (packages.size() == 1) {
            ProcessActions.openAppDetails(context, packages.iterator().next());
        } else {
            AppCardHolder.AppClickListener listener = new AppCardHolder.AppClickListener() {
                @Override
                public void onAppSelected(AppEntry app) {
                    ProcessActions.openAppDetails(context, app.getPackageName());
                }
            };
            ShareGroupDialog d = new ShareGroupDialog(context, sharedUserId, packageRegistry,
                    context.getString(R.string.shareduserid_description_list_prompt_control_panel), listener);
            d.show();
        }
    }

    /**
     * Same resolve-then-choose flow as showControlPanelDialog, ending in
     * ProcessActions.showKillDialog with the same arguments whether the package came directly or
     * from the list.
     */
    public static void showKillDialog(Context context, String packageOrSharedGroupName, PackageRegistry packageRegistry, View anchorView) {
        int sharedUserId = packageRegistry.getUid(packageOrSharedGroupName);
        if (sharedUserId == -1) {
            return;
        }
        Set<String> packages = packageRegistry.getPackageNames(sharedUserId);
        if (packages == null) {
            return;
        }
        if (packages.size() == 1) {
            ProcessActions.showKillDialog(context, packages.iterator().next(), -1, true, anchorView);
        } else {
            AppCardHolder.AppClickListener listener = new AppCardHolder.AppClickListener() {
                @Override
                public void onAppSelected(AppEntry app) {
                    ProcessActions.showKillDialog(context, app.getPackageName(), -1, true, anchorView);
                }
            };
            ShareGroupDialog d = new ShareGroupDialog(context, sharedUserId, packageRegistry,
                    context.getString(R.string.shareduserid_description_list_prompt_kill), listener);
            d.show();
        }
    }

    /**
     * Starts the app activity for HISTORY events over timeRange, which the listener captures so a
     * selection made later still uses the range given here.
     */
    public static void showDetailsDialog(Context context, String packageOrSharedGroupName, PackageRegistry packageRegistry, final LongRange timeRange) {
        int sharedUserId = packageRegistry.getUid(packageOrSharedGroupName);
        if (sharedUserId == -1) {
            return;
        }
        Set<String> packages = packageRegistry.getPackageNames(sharedUserId);
        if (packages == null) {
            return;
        }
        if (packages.size() == 1) {
            AppLauncher.startAppActivity(context, packages.iterator().next(), -1, true,
                    AppConstants.EventType.HISTORY, timeRange, 0);
        } else {
            AppCardHolder.AppClickListener listener = new AppCardHolder.AppClickListener() {
                @Override
                public void onAppSelected(AppEntry app) {
                    AppLauncher.startAppActivity(context, app.getPackageName(), -1, true,
                            AppConstants.EventType.HISTORY, timeRange, 0);
                }
            };
            ShareGroupDialog d = new ShareGroupDialog(context, sharedUserId, packageRegistry,
                    context.getString(R.string.shareduserid_description_list_prompt_details), listener);
            d.show();
        }
    }

    /**
     * Launches the single package directly, or the one the user picks from the group.
     */
    public static void showOpenDialog(Context context, String packageOrSharedGroupName, PackageRegistry packageRegistry) {
        int sharedUserId = packageRegistry.getUid(packageOrSharedGroupName);
        if (sharedUserId == -1) {
            return;
        }
        Set<String> packages = packageRegistry.getPackageNames(sharedUserId);
        if (packages == null) {
            return;
        }
        if (packages.size() == 1) {
            AppLauncher.launchApp(context, packages.iterator().next());
        } else {
            AppCardHolder.AppClickListener listener = new AppCardHolder.AppClickListener() {
                @Override
                public void onAppSelected(AppEntry app) {
                    AppLauncher.launchApp(context, app.getPackageName());
                }
            };
            ShareGroupDialog d = new ShareGroupDialog(context, sharedUserId, packageRegistry,
                    context.getString(R.string.shareduserid_description_list_prompt_open), listener);
            d.show();
        }
    }

    /**
     * Created in the constructor, so it posts to the thread that built the dialog; loadItems uses
     * it to return from the background task.
     */
    private final Handler handler;

    private final AppCardHolder.AppClickListener listener;

    private final PackageRegistry packageRegistry;

    private final int sharedUserId;

    /**
     * Resolved once from sharedUserId and used both for the title lookup and for the header text.
     */
    private final String sharedUserName;

    private final String summary;

    private final RecyclerView recyclerView;

    /**
     * Private: dialogs are built only by the static show methods. The list stays empty until the
     * background load posts its items.
     */
    private ShareGroupDialog(Context context, int sharedUserId, PackageRegistry packageRegistry,
            String summary, AppCardHolder.AppClickListener listener) {
        super(context, R.style.AlertDialogStyle);

        Resources resources = context.getResources();

        handler = new Handler();
        this.summary = summary;
        this.listener = listener;
        this.packageRegistry = packageRegistry;
        this.sharedUserId = sharedUserId;
        sharedUserName = packageRegistry.getSharedUserId(sharedUserId);
        SharedUserIds.SharedUserInfo sui = SharedUserIds.lookup(sharedUserName, packageRegistry);

        // Falls back to the raw shared user name when SharedUserIds has no entry for it.
        setTitle(sui == null ? sharedUserName : sui.getLabel(context));

        // A null listener makes Close simply dismiss the dialog.
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.generic_close), (DialogInterface.OnClickListener) null);

        recyclerView = new RecyclerView(context, null, R.attr.verticalRecyclerViewStyle);
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.addItemDecoration(new MarginDecoration(resources.getDimensionPixelSize(R.dimen.card_element_margin)));
        int horizontalMargin = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int verticalMargin = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        recyclerView.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        setView(recyclerView);

        // The package list is loaded off the constructing thread, because building and sorting it
        // calls packageRegistry for every label.
        TaskThread t = new TaskThread(ShareGroupDialog.class,
                resources.getString(R.string.task_description_package_management), new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        });
        t.start();
    }

    /**
     * Installs an adapter whose first row is a text header and whose remaining rows are app cards
     * for items.
     */
    private void populateList(final List<PackageItem> items) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // One extra row for the header; for 3 packages the adapter reports 4 rows.
                return items.size() + 1;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Card rows are shifted by one for the header, so position 2 binds items.get(1);
                // position 0 needs no binding because its text is set at creation.
                if (position > 0) {
                    AppCardHolder cardHolder = (AppCardHolder) holder;
                    cardHolder.bind(items.get(position - 1));
                }
            }

            @Override
            public int getItemViewType(int position) {
                // View type 2 marks the header and 1 marks an app card; onCreateViewHolder
                // branches on these same values.
                if (position == 0) {
                    return 2;
                }
                return 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
                if (viewType == 2) {
                    // The header combines the package count and the shared user name with the
                    // summary prompt passed in by the show method.
                    String description = getContext().getString(R.string.shareduserid_description_list_format,
                            items.size(), sharedUserName);
                    description = description + "\n\n" + summary;
                    TextView textView = new TextView(getContext());
                    textView.setText(description);
                    // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass
                    // around the plain TextView.
                    return new RecyclerView.ViewHolder(textView) {};
                }

                View v = LayoutInflater.from(p.getContext()).inflate(R.layout.layout_app_card, p, false);
                return new AppCardHolder(v, listener, null);
            }
        };

        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs on the TaskThread started by the constructor and re-reads the package set instead of
     * reusing the one the show method checked.
     */
    private void loadItems() {
        Set<String> packageNames = packageRegistry.getPackageNames(sharedUserId);
        // If the set is null now, nothing is posted and the dialog keeps an empty list.
        if (packageNames == null) {
            return;
        }

        final List<PackageItem> items = new ArrayList<>(packageNames.size());
        for (String packageName : packageNames) {
            items.add(new PackageItem(packageName));
        }
        // Sorting uses PackageItem.compareTo, so unlabeled packages come first, followed by
        // labeled ones in label order.
        Collections.sort(items);

        // The adapter must be set on the RecyclerView's own thread, so the sorted list is handed
        // back through the Handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                populateList(items);
            }
        });
    }
}
