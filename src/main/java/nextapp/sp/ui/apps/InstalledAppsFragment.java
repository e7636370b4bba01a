/*
 * Shows either the user or the system apps as cards grouped under headings, and for user apps
 * offers an archive-all action. onCreate reads the system flag, picks a column count from screen
 * width, and creates the ArchiveManager and a main-thread Handler; onCreateView shows a spinner
 * and starts loadInBackground(). loadApps() queries packages on a TaskThread and splits them into
 * three lists held in fields, then showApps() on the main thread either builds a RecyclerView with
 * InstalledAppsAdapter or rebuilds the existing adapter's rows. onPause marks a reload that the
 * next onResume starts, so returning to the page refreshes the lists. archiveAll() reuses
 * appListing from the last load and runs an AsyncTask behind a progress dialog.
 */
package nextapp.sp.ui.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppData;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.AppIdentity;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.ArchivePackage;
import nextapp.sp.task.TaskException;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.ad.AdManager;
import nextapp.sp.ui.ad.AdViewHolder;
import nextapp.sp.ui.ad.BaseAdCard;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.app2.AppCardHolder;
import nextapp.sp.ui.app2.AppDialog;
import nextapp.sp.ui.view.MarginDecoration;

public class InstalledAppsFragment
extends AppsPagerFragment.ScrollPage {
    /**
     * Cached in onCreate and used as the context for the views, dialogs and launches built here.
     */
    private Activity activity;
    /**
     * Attached to each info dialog, so a successful archive is reported with a snackbar naming the
     * app.
     */
    private final AppDialog.ArchiveListener archiveListener;
    /**
     * These three partitions are written by loadApps() on the loader thread and read on the main
     * thread after the handler post; each is an unmodifiable list.
     */
    private List<AppData> archivedApps;
    private ArchiveManager appManager;
    /**
     * Full result of the latest package query; null until the first load completes, which
     * archiveAll() checks before using it.
     */
    private ArchiveManager.PackageQueryResult appListing;
    private FrameLayout container;
    /**
     * At least 1; values above 1 switch showApps() to a grid.
     */
    private int columnCount;
    /**
     * Set in onDestroy; the archive task reads it to stop between packages and to skip its result
     * handling.
     */
    private boolean destroyed;
    private List<AppData> disabledApps;
    private Handler handler;
    /**
     * Header card from AdManager, placed as the first row when non-null.
     */
    private BaseAdCard progressView;
    private RecyclerView recycler;
    /**
     * Set by onPause and cleared by the reload in onResume.
     */
    private boolean reloadPending;
    /**
     * True for the system-apps tab; chooses the package scope and hides the archive-all menu.
     */
    private boolean system;
    private List<AppData> unarchivedApps;

    public InstalledAppsFragment() {
        this.archiveListener = new AppDialog.ArchiveListener(){

            @Override
            public void onArchived(AppEntry appEntry, File file) {
                Snackbar.make(InstalledAppsFragment.this.container, InstalledAppsFragment.this.getString(R.string.app_alert_archive_success_format, appEntry.getLabel()), 0).show();
            }
        };
    }

    /**
     * Precondition: a completed load. The list to archive is fixed when the task is created, so
     * apps installed or updated after the last load are not included until a reload.
     */
    private void archiveAll() {
        if (this.appListing == null) {
            Snackbar.make(this.container, R.string.apps_message_archive_all_fail_not_ready, 0).show();
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this.activity, R.style.AlertDialogStyle_Progress);
        progressDialog.setProgressStyle(1);
        progressDialog.setTitle(R.string.apps_archive_all_dialog_title);
        progressDialog.setMessage(this.getString(R.string.apps_archive_all_dialog_message_preparing));
        progressDialog.setCancelable(true);
        // A max of 1 keeps the bar valid while the task is still working out how many apps need
        // archiving.
        progressDialog.setMax(1);
        progressDialog.show();
        final AsyncTask<Void, String, Boolean> asyncTask = new AsyncTask<Void, String, Boolean>(){
            private final List<AppData> archivable;
            private int max;
            private int progressCount;
            {
                this.max = 0;
                this.progressCount = 0;
                // Captured on the main thread when the task object is built, from the appListing
                // checked above.
                this.archivable = appListing.list;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Collect the apps whose installed version has no archive yet.
                    List<AppData> list = new ArrayList<AppData>();
                    for (AppData appData : this.archivable) {
                        // Unreadable entries are skipped and not counted toward the progress
                        // maximum.
                        if (appData.isUnreadable()) {
                            continue;
                        }
                        List<ArchivePackage> versions = appManager.listVersions(appData.getPackageName());
                        int versionCode = appData.getVersionCode();
                        // An app counts as archived only when some archive has exactly the
                        // installed version code: with installed version 42, archives of 40 and 42
                        // skip it, while an archive of 40 alone queues it.
                        boolean archived = false;
                        for (ArchivePackage archivePackage : versions) {
                            if (archivePackage.versionCode == versionCode) {
                                archived = true;
                                break;
                            }
                        }
                        if (!archived) {
                            list.add(appData);
                        }
                    }
                    // The max is never 0: with nothing to archive it is 1, the loop below does
                    // nothing, and the task still reports success.
                    this.max = list.size() == 0 ? 1 : list.size();
                    progressDialog.setMax(this.max);
                    progressDialog.setProgress(0);
                    this.progressCount = 0;
                    for (AppData appData : list) {
                        // Destroying the fragment cancels the task here; cancellation, from this
                        // or from the dialog, is only checked between packages, so a createArchive
                        // call already running completes.
                        if (destroyed) {
                            this.cancel(false);
                        }
                        if (this.isCancelled()) {
                            // A cancelled task returns null; AsyncTask then calls onCancelled()
                            // instead of onPostExecute().
                            return null;
                        }
                        // Progress is published before each archive starts, so the message names
                        // the package being archived; progressCount is read later on the main
                        // thread and counts the archives finished by then.
                        this.publishProgress(new String[]{appData.getPackageName()});
                        appManager.createArchive(appData.getPackageName());
                        ++this.progressCount;
                    }
                    return true;
                }
                catch (IOException e) {
                    // An IOException, from listing versions or from creating an archive, stops the
                    // whole run and reports failure; archives already created are not removed
                    // here.
                    Log.d(AppConstants.LOG_TAG, "Archive error.", e);
                    return false;
                }
            }

            @Override
            protected void onCancelled() {
                Toast.makeText(InstalledAppsFragment.this.activity, InstalledAppsFragment.this.getString(R.string.apps_message_archive_all_canceled), 0).show();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // After destruction, the dialog and container are left untouched and no message is
                // shown.
                if (destroyed) {
                    return;
                }
                progressDialog.dismiss();
                FrameLayout frameLayout = container;
                // Null is treated as failure; only true gives the success message.
                int messageRes = result != null && result.booleanValue() ? R.string.apps_message_archive_all_success : R.string.apps_message_archive_all_fail;
                Snackbar.make(frameLayout, messageRes, 0).show();
            }

            @Override
            protected void onProgressUpdate(String... values) {
                progressDialog.setMessage(values[0]);
                progressDialog.setProgress(this.progressCount);
            }
        };
        // Cancelling the dialog requests cancellation, which the loop sees before its next
        // package.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                asyncTask.cancel(false);
            }
        });
        asyncTask.execute(new Void[]{null});
    }

    /**
     * The system flag travels in the arguments bundle, so it survives the fragment being
     * recreated; onCreate reads it back.
     */
    public static InstalledAppsFragment newInstance(boolean system) {
        InstalledAppsFragment installedAppsFragment = new InstalledAppsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("system", system);
        installedAppsFragment.setArguments(bundle);
        return installedAppsFragment;
    }

    /**
     * Runs on the main thread after a load. When the recycler is already showing in the container,
     * only its rows are rebuilt, which is the path a reload after onResume takes; otherwise a new
     * recycler replaces the spinner.
     */
    private void showApps() {
        if (!this.isAttached()) {
            return;
        }
        if (this.recycler != null && this.recycler.getParent() == this.container) {
            InstalledAppsAdapter installedAppsAdapter = (InstalledAppsAdapter)this.recycler.getAdapter();
            installedAppsAdapter.rebuild(this.archivedApps, this.unarchivedApps);
            return;
        }
        Resources resources = this.getResources();
        this.recycler = new RecyclerView(this.activity, null, R.attr.verticalRecyclerViewStyle);
        int horizontalMargin = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int verticalMargin = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        this.recycler.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        this.recycler.setClipToPadding(false);
        // Grid example: with columnCount 3, a group of four app cards fills one full row plus one
        // card of the next, and the following heading then begins a new line.
        if (this.columnCount > 1) {
            this.recycler.addItemDecoration(new MarginDecoration(resources.getDimensionPixelSize(R.dimen.card_element_margin)));
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this.activity, this.columnCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){

                @Override
                public int getSpanSize(int position) {
                    // App cards take one column; headings and the header card span the full width.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    int itemCount = adapter.getItemCount();
                    if (position < itemCount) {
                        return adapter.getItemViewType(position) == 1 ? 1 : columnCount;
                    }
                    // Positions past the adapter's end fall back to a single span.
                    return 1;
                }
            });
            this.recycler.setLayoutManager(gridLayoutManager);
        } else {
            this.recycler.addItemDecoration(new MarginDecoration(resources.getDimensionPixelSize(R.dimen.card_element_margin)));
            this.recycler.setLayoutManager(new LinearLayoutManager(this.activity));
        }
        this.recycler.setAdapter(new InstalledAppsAdapter(this.archivedApps, this.unarchivedApps));
        this.container.removeAllViews();
        this.container.addView(this.recycler);
    }

    /**
     * Guarded like showApps(), so it does nothing when the fragment is not attached.
     */
    private void showProgress() {
        if (!this.isAttached()) {
            return;
        }
        this.container.removeAllViews();
        FrameLayout.LayoutParams layoutParams = LayoutHelper.createFrameLayoutParams(false, false);
        layoutParams.gravity = 17;
        ProgressBar progressBar = new ProgressBar(this.activity);
        progressBar.setLayoutParams(layoutParams);
        this.container.addView(progressBar);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.container = new FrameLayout(this.activity);
        // A new header card is created with each view, before the adapter checks it to decide
        // whether to add the header row.
        this.progressView = AdManager.createAdCard(this.activity);
        this.showProgress();
        this.loadInBackground();
        return this.container;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Only the user-apps tab gets the archive-all menu; onCreate enables the options menu for
        // both tabs.
        if (!this.system) {
            menuInflater.inflate(R.menu.menu_apps_installed, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_archive_all) {
            this.archiveAll();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activity = this.getActivity();
        int columns = 1;
        this.setHasOptionsMenu(true);
        // Extra columns apply only when LayoutHelper reports a screen layout size of 3 or more:
        // the width in scaled-density units divided by 300, at least 1. Example: 1600 px at
        // scaledDensity 2.0 is 800 units, giving 2 columns; 500 units gives 1.
        if (LayoutHelper.getScreenLayoutSize(this.getResources()) >= 3) {
            DisplayMetrics displayMetrics = LayoutHelper.getDisplayMetrics2(this.activity);
            columns = Math.max(1, (int)(displayMetrics.widthPixels / displayMetrics.scaledDensity) / 300);
        }
        this.columnCount = columns;
        this.system = this.getArguments().getBoolean("system");
        this.appManager = new ArchiveManager(this.activity);
        this.handler = new Handler();
    }

    /**
     * Runs on the loader thread. Disabled apps are checked first, so a disabled app that is also
     * in the set from getLaunchablePackages still goes to the disabled group; the remaining apps
     * are split by membership in that set. Example: apps A (disabled, in set), B (in set) and C
     * give disabled [A], archived [B], unarchived [C].
     */
    private void loadApps() throws TaskException {
        this.appListing = this.appManager.queryPackages(AppIdentity.createForScope(this.system ? AppIdentity.Scope.SYSTEM : AppIdentity.Scope.USER), false);
        List<AppData> apps = this.appListing.list;
        Set<String> archivedPackages = this.appManager.getLaunchablePackages(apps);
        List<AppData> archived = new ArrayList<AppData>();
        List<AppData> unarchived = new ArrayList<AppData>();
        List<AppData> disabled = new ArrayList<AppData>();
        for (AppData appData : apps) {
            if (!appData.isEnabled()) {
                disabled.add(appData);
                continue;
            }
            if (archivedPackages.contains(appData.getPackageName())) {
                archived.add(appData);
                continue;
            }
            unarchived.add(appData);
        }
        // The fields are assigned only after the three lists are fully built, and wrapped as
        // unmodifiable because the adapter reads them.
        this.archivedApps = Collections.unmodifiableList(archived);
        this.unarchivedApps = Collections.unmodifiableList(unarchived);
        this.disabledApps = Collections.unmodifiableList(disabled);
    }

    /**
     * Started from onCreateView and again from onResume after a pause. On TaskException nothing is
     * posted, so a reload that fails leaves the earlier list on screen.
     */
    private void loadInBackground() {
        Resources resources = this.getResources();
        TaskThread taskThread = new TaskThread(InstalledAppsFragment.class, resources.getString(R.string.task_description_database_operation), new Runnable(){

            @Override
            public void run() {
                try {
                    InstalledAppsFragment.this.loadApps();
                    InstalledAppsFragment.this.handler.post(new Runnable(){

                        @Override
                        public void run() {
                            // A fragment detached while loading skips the update; showApps() also
                            // checks attachment.
                            if (InstalledAppsFragment.this.isDetached()) {
                                return;
                            }
                            InstalledAppsFragment.this.showApps();
                        }
                    });
                }
                catch (TaskException e) {
                    // Loading failed; the progress indicator stays shown.
                }
            }
        });
        taskThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload flagged by onPause() runs once, the next time onResume() is called.
        if (this.reloadPending) {
            this.loadInBackground();
            this.reloadPending = false;
        }
    }

    @Override
    public void onPause() {
        // Each pause schedules a reload for the next resume; the first resume after onCreate does
        // not reload, because the flag starts false and onCreateView already loads.
        this.reloadPending = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Flag read by the archive task; it is set after the base onDestroy returns.
        this.destroyed = true;
    }

    /**
     * Rows are an optional header card followed by up to three groups, each a heading then its app
     * cards; empty groups get no heading. Example: header present, two archived, no unarchived and
     * one disabled give header, heading, app, app, heading, app, six rows.
     */
    public class InstalledAppsAdapter
    extends RecyclerView.Adapter {
        private final AppCardHolder.AppClickListener infoListener;
        private final AppCardHolder.AppClickListener openListener;
        private List<ListRow> rows;
        private final boolean showHeader;

        private InstalledAppsAdapter(List<AppData> archived, List<AppData> unarchived) {
            // Decided once per adapter, so a reused adapter keeps its header choice across
            // rebuilds.
            this.showHeader = InstalledAppsFragment.this.progressView != null;
            this.openListener = new AppCardHolder.AppClickListener(){

                @Override
                public void onAppSelected(AppEntry appEntry) {
                    AppLauncher.startAppActivity(InstalledAppsFragment.this.activity, appEntry.getPackageName(), -1, true, AppConstants.EventType.INFO, null, 0);
                }
            };
            this.infoListener = new AppCardHolder.AppClickListener(){

                @Override
                public void onAppSelected(AppEntry appEntry) {
                    AppDialog appDialog = new AppDialog(InstalledAppsFragment.this.activity, appEntry, AppDialog.ItemKind.APP, AppConstants.EventType.INFO);
                    appDialog.setListener(InstalledAppsFragment.this.archiveListener);
                    appDialog.show();
                }
            };
            this.buildRows(archived, unarchived);
        }

        private void buildRows(List<AppData> archived, List<AppData> unarchived) {
            // The capacity is only a size hint, covering every app plus three headings.
            ArrayList<ListRow> arrayList = new ArrayList<ListRow>(archived.size() + unarchived.size() + InstalledAppsFragment.this.disabledApps.size() + 3);
            if (this.showHeader) {
                arrayList.add(new ListRow(null, 0, true));
            }
            if (archived.size() > 0) {
                arrayList.add(new ListRow(null, R.string.apps_heading_interactive, false));
                for (AppData appData : archived) {
                    arrayList.add(new ListRow(appData, 0, false));
                }
            }
            if (unarchived.size() > 0) {
                arrayList.add(new ListRow(null, R.string.apps_heading_internal, false));
                for (AppData appData : unarchived) {
                    arrayList.add(new ListRow(appData, 0, false));
                }
            }
            // The disabled group is read from the field, not passed in, so it is whatever
            // loadApps() stored last.
            if (InstalledAppsFragment.this.disabledApps.size() > 0) {
                arrayList.add(new ListRow(null, R.string.apps_heading_disabled, false));
                for (AppData appData : InstalledAppsFragment.this.disabledApps) {
                    arrayList.add(new ListRow(appData, 0, false));
                }
            }
            this.rows = arrayList;
        }

        /**
         * Replaces the row list and redraws every row; called on the main thread from showApps().
         */
        private void rebuild(List<AppData> archived, List<AppData> unarchived) {
            this.buildRows(archived, unarchived);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.rows.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListRow listRow = this.rows.get(position);
            // Header-card rows carry neither a title nor an app, so they bind nothing here.
            if (listRow.titleRes != 0) {
                ((HeadingHolder)holder).setTitle(listRow.titleRes);
                return;
            }
            if (listRow.app != null) {
                ((AppCardHolder)holder).bind(listRow.app);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 3 is the header-card row (heading flag set), 2 a titled heading and 1 an app
            // card; a row with none of these throws.
            ListRow listRow = this.rows.get(position);
            if (listRow.heading) {
                return 3;
            }
            if (listRow.titleRes != 0) {
                return 2;
            }
            if (listRow.app != null) return 1;
            throw new IllegalStateException("Invalid row data.");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            switch (viewType) {
                default: {
                    throw new IllegalArgumentException("Invalid view type: " + viewType);
                }
                case 1: {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_app_card, viewGroup, false);
                    return new AppCardHolder(view, this.openListener, this.infoListener);
                }
                case 2: {
                    return new HeadingHolder();
                }
                case 3: {
                    // Wraps the progressView created in onCreateView; rows of this type exist only
                    // when that view was non-null.
                    InstalledAppsFragment.this.progressView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new AdViewHolder(InstalledAppsFragment.this.progressView);
                }
            }
        }

        /**
         * Each row is one of three kinds: header card (heading true), heading (titleRes set) or
         * app card (app set).
         */
        private class ListRow {
            private final AppData app;
            private final boolean heading;
            private final int titleRes;

            private ListRow(AppData appData, int titleRes, boolean heading) {
                this.app = appData;
                this.titleRes = titleRes;
                this.heading = heading;
            }
        }

    }

    /**
     * Subheading row; its item view is a TextView styled by subheadingStyle, cached as title for
     * binding.
     */
    private class HeadingHolder
    extends RecyclerView.ViewHolder {
        private final TextView title;

        private HeadingHolder() {
            super(new TextView(InstalledAppsFragment.this.activity, null, R.attr.subheadingStyle));
            this.title = (TextView)this.itemView;
        }

        public void setTitle(int titleRes) {
            this.title.setText(titleRes);
        }
    }

}
