/*
 * Shows the apps for one permission group and lets the user change them, applying changes in a
 * background task. load runs a TaskThread that fetches the group label, whether the group is
 * runtime-revocable, an optional NetPolicyLoader and the matching apps. It fills
 * enabledPermissions and a copy in savedPermissions, then posts addCategory to build the header
 * and list. Card switches report through selectionListener, which edits enabledPermissions and
 * shows a floating apply button only while the two sets differ. The button runs savePermissions in
 * the background and reports the outcome with a Snackbar or a dialog.
 */
package nextapp.sp.ui.apps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.apps.AppData;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.AppIdentity;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.NetPolicyLoader;
import nextapp.sp.apps.PermissionGroup;
import nextapp.sp.apps.RuntimePermissions;
import nextapp.sp.task.TaskException;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.view.MarginDecoration;
import nextapp.sp.ui.view.SubActionBar;

public class PermissionsView extends FrameLayout {
    private final AppPreferences settings;
    private final Resources resources;

    private final ArchiveManager permissionManager;

    /**
     * savedPermissions is the state last loaded or applied, and enabledPermissions is what the
     * switches show now. load replaces both, and a successful savePermissions makes saved a copy
     * of enabled.
     */
    private Set<String> savedPermissions;
    private Set<String> enabledPermissions;

    /**
     * The value given to load. Here it is compared with the internet group's name and passed to
     * getPermissionLabel, to the package query and to each grant call.
     */
    private String packageName;
    private String packageLabel;
    /**
     * Chooses the query scope in load and which empty-list text addCategory shows.
     */
    private boolean userMode;
    private boolean revocable;
    /**
     * Read once from the root setting at construction; cards show a switch or a settings button
     * only in this mode.
     */
    private final boolean extendedMode;
    private final Handler handler = new Handler();

    private FloatingActionButton applyButton;

    private CloseListener closeListener;

    /**
     * Non-null only when load ran for the internet group with root enabled; AppAdapter uses it to
     * choose the NETWORK state.
     */
    private NetPolicyLoader networkPermissions;

    private final AppCardHolder.SelectionListener selectionListener = new AppCardHolder.SelectionListener() {
        @Override
        public void onSelectionChanged(AppEntry appData, boolean enabled) {
            if (enabled) {
                PermissionsView.this.enabledPermissions.add(appData.getPackageName());
            } else {
                PermissionsView.this.enabledPermissions.remove(appData.getPackageName());
            }

            // Compares the sets by content, so undoing a change hides the button again. For
            // example, saved {a} and enabling b gives {a,b}, which shows the button; disabling b
            // restores {a} and hides it.
            boolean newValue = !PermissionsView.this.savedPermissions.equals(enabledPermissions);
            PermissionsView.this.setApplyVisible(newValue);
        }
    };

    public interface CloseListener {
        void onClose();
    }

    public PermissionsView(Context context) {
        this(context, null);
    }

    public PermissionsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.settings = AppPreferences.from(getContext());
        this.extendedMode = this.settings.isRootEnabled();

        this.resources = getResources();
        this.permissionManager = new ArchiveManager(getContext());

        // The spinner stays until load posts addCategory, and stays for good if the query throws.
        showLoading();
    }

    /**
     * Runs on the UI thread through the post in load. It replaces the spinner with a header bar
     * and then either an empty message or the app list.
     */
    private void addCategory(ArchiveManager.PackageQueryResult queryResult) {
        Context contextWrapper = getContext();

        LinearLayout categoryLayout = new LinearLayout(contextWrapper);
        categoryLayout.setOrientation(LinearLayout.VERTICAL);

        SubActionBar subActionBar = new SubActionBar(contextWrapper);
        subActionBar.setText(packageLabel);
        // Tapping the header closes this view through the CloseListener.
        subActionBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClose();
            }
        });
        categoryLayout.addView(subActionBar);

        if (queryResult.list.size() == 0) {
            FrameLayout emptyLayout = new FrameLayout(contextWrapper);
            emptyLayout.setLayoutParams(LayoutHelper.createLinearLayoutParams(true, true));
            categoryLayout.addView(emptyLayout);

            TextView emptyText = new TextView(contextWrapper);
            emptyText.setGravity(Gravity.CENTER_HORIZONTAL);
            emptyText.setText(userMode ? R.string.permissions_category_empty : R.string.permissions_category_empty_user);
            FrameLayout.LayoutParams lp = LayoutHelper.createFrameLayoutParams(false, false);
            lp.gravity = Gravity.CENTER;
            emptyText.setLayoutParams(lp);
            emptyLayout.addView(emptyText);
        } else {
            RecyclerView rv = new RecyclerView(contextWrapper, null, R.attr.verticalRecyclerViewStyle);
            MarginDecoration rvMarginDecoration = new MarginDecoration(resources.getDimensionPixelSize(R.dimen.card_element_margin));
            rv.addItemDecoration(rvMarginDecoration);

            int hMargin = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
            int vMargin = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
            // The larger bottom padding keeps the last card from sitting under the apply button.
            int fabMargin = resources.getDimensionPixelSize(R.dimen.card_list_bottom_margin_fab);
            rv.setPadding(hMargin, vMargin, hMargin, fabMargin);
            rv.setClipToPadding(false);
            rv.setLayoutManager(new LinearLayoutManager(contextWrapper));
            rv.setAdapter(new AppAdapter(queryResult));
            categoryLayout.addView(rv);
        }

        removeAllViews();
        addView(categoryLayout);
    }

    public class AppAdapter extends RecyclerView.Adapter {
        private final List<AppData> items;

        private final NetPolicyLoader policy;

        private AppAdapter(ArchiveManager.PackageQueryResult queryResult) {
            this.items = queryResult.list;
            // Captured once; the adapter is built in addCategory, after load has already set
            // networkPermissions.
            this.policy = PermissionsView.this.networkPermissions;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public AppCardHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_app_card_permissions, viewGroup, false);
            AppCardHolder holder = new AppCardHolder(v, selectionListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            AppCardHolder cardHolder = (AppCardHolder) holder;
            AppData item = items.get(i);
            AppCardHolder.RevocableState revocableState;
            // Revocable groups get a switch, or a note instead for apps targeting below API 23
            // (Marshmallow). Other groups get the settings button when a network policy was
            // loaded, and nothing otherwise. For example, a revocable group and targetSdkVersion
            // 22 gives REVOCABLE_OLD_API.
            if (revocable) {
                revocableState = item.targetSdkVersion < Build.VERSION_CODES.M ? AppCardHolder.RevocableState.REVOCABLE_OLD_API : AppCardHolder.RevocableState.REVOCABLE;
            } else {
                revocableState = policy != null ? AppCardHolder.RevocableState.NETWORK : AppCardHolder.RevocableState.NOT_REVOCABLE;
            }
            // The switch state comes from enabledPermissions rather than from the item, so the
            // user's edits survive card recycling.
            cardHolder.bind(item, revocableState, enabledPermissions.contains(item.getPackageName()), extendedMode);
        }
    }

    /**
     * Runs on the background task. It grants each entry added since the last save, then revokes
     * each entry that was removed; entries in both sets are skipped. On the first false result it
     * returns false at once and leaves savedPermissions unchanged. For example, saved {a,b} and
     * enabled {b,c} grants c, revokes a, and then saved becomes {b,c}.
     */
    private boolean savePermissions() {
        for(String group: this.enabledPermissions) {
            if (this.savedPermissions.contains(group)) continue;

            boolean result = this.permissionManager.setGroupPermissionsGranted(group, this.packageName, true);
            if (!result) {
                // There was a problem; don't overwrite anything.
                return false;
            }
        }

        for(String group: this.savedPermissions) {
            if (this.enabledPermissions.contains(group)) continue;

            boolean result = this.permissionManager.setGroupPermissionsGranted(group, this.packageName, false);
            if (!result) {
                // There was a problem; don't overwrite anything.
                return false;
            }
        }

        // A copy, so later switch edits to enabledPermissions do not change the saved state.
        this.savedPermissions = new HashSet<>(this.enabledPermissions);

        return true;
    }

    private void showLoading() {
        removeAllViews();

        FrameLayout.LayoutParams lp = LayoutHelper.createFrameLayoutParams(false, false);
        lp.gravity = Gravity.CENTER;
        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setLayoutParams(lp);
        addView(spinner);
    }

    private void applyChanges() {
        // Hidden before the task starts, so the same changes cannot be submitted a second time
        // while it runs.
        setApplyVisible(false);

        TaskThread task = new TaskThread(PermissionsView.class, resources.getString(R.string.task_description_set_permissions), new Runnable() {
            @Override
            public void run() {
                final boolean saved = savePermissions();
                // The outcome is shown on the UI thread, since Snackbar and AlertDialog need it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            Snackbar.make(PermissionsView.this, R.string.permissions_snackbar_applied, Snackbar.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder b = new AlertDialog.Builder(PermissionsView.this.getContext(), R.style.AlertDialogStyle);
                            b.setMessage(R.string.permissions_error_not_applied).setPositiveButton(R.string.generic_ok, null).show();
                        }
                    }
                });
            }
        });
        task.start();
    }

    private void notifyClose() {
        if (this.closeListener != null) {
            this.closeListener.onClose();
        }
    }

    /**
     * Showing the button when it is already a child, or hiding it when it is not, does nothing.
     * Hiding discards the button, so the next show creates a new one.
     */
    private void setApplyVisible(boolean visible) {
        Context context = getContext();

        if (visible) {
            if (this.applyButton != null && indexOfChild(this.applyButton) != -1) return;

            this.applyButton = new FloatingActionButton(context);
            this.applyButton.setImageResource(R.drawable.ic_fab_apply);

            FrameLayout.LayoutParams lp = LayoutHelper.createFrameLayoutParams(false, false);
            lp.gravity = Gravity.BOTTOM | Gravity.END;

            int hMargin = resources.getDimensionPixelSize(R.dimen.fab_horizontal_margin);
            int vMargin = resources.getDimensionPixelSize(R.dimen.fab_vertical_margin);
            lp.setMargins(hMargin, vMargin, hMargin, vMargin);
            this.applyButton.setLayoutParams(lp);
            this.applyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyChanges();
                }
            });
            addView(this.applyButton);
        } else {
            if (this.applyButton == null || indexOfChild(this.applyButton) == -1) return;

            removeView(this.applyButton);
            this.applyButton = null;
        }
    }

    /**
     * Call after construction. packageName and userMode are stored before the task starts, because
     * the task and the adapter read them later.
     */
    public void load(final String packageName, final boolean userMode) {
        this.packageName = packageName;
        this.userMode = userMode;

        TaskThread t = new TaskThread(InstalledAppsFragment.class, resources.getString(R.string.task_description_database_operation), new Runnable() {
            @Override
            public void run() {
                // The root setting is read again here rather than taken from extendedMode.
                if (settings.isRootEnabled() && packageName.equals(PermissionGroup.INTERNET.name)) {
                    networkPermissions = new NetPolicyLoader();
                } else {
                    networkPermissions = null;
                }

                packageLabel = permissionManager.getPermissionLabel(packageName);

                revocable = RuntimePermissions.isRuntimePermissionGroup(packageName);

                try {
                    // userMode true passes a null scope, while false limits the query to the USER
                    // scope.
                    AppIdentity.Scope appScope = userMode ? null : AppIdentity.Scope.USER;
                    final ArchiveManager.PackageQueryResult result = permissionManager.queryPackages(AppIdentity.createWithNames(appScope, null, packageName), false);
                    enabledPermissions = new HashSet<>();
                    // packageNames may be null; the set then starts empty and every switch starts
                    // off.
                    if (result.packageNames != null) enabledPermissions.addAll(result.packageNames);
                    // A separate copy, so selection edits are measured against the loaded state.
                    savedPermissions = new HashSet<>(enabledPermissions);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addCategory(result);
                        }
                    });
                } catch (TaskException e) {
                    // The loading indicator stays in place.
                }
            }
        });
        t.start();
    }

    /**
     * May stay unset; notifyClose does nothing while the listener is null.
     */
    public void setOnCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }
}
