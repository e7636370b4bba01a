/*
 * Lists archived app packages as cards. onCreate sets up the ArchiveManager and a main-thread
 * Handler, then onCreateView shows a progress spinner and starts a TaskThread that reads and sorts
 * the archive list off the UI thread. The result is posted through the handler to showApps(),
 * which swaps the spinner for either an empty-state message or a RecyclerView backed by
 * ArchivedAppsAdapter.
 */
package nextapp.sp.ui.apps;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.NamedEntry;
import nextapp.sp.task.TaskException;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.app2.AppCardHolder;
import nextapp.sp.ui.app2.AppDialog;
import nextapp.sp.ui.view.MarginDecoration;

public class ArchivedAppsFragment
extends AppsPagerFragment.ScrollPage {
    /**
     * Source of the archive list; created in onCreate, which runs before onCreateView starts the
     * load that uses it.
     */
    private ArchiveManager appManager;
    private FrameLayout container;
    /**
     * Created in onCreate on the main thread, so runnables posted from the loader thread run on
     * the main thread, where views may be touched.
     */
    private Handler handler;
    private RecyclerView recycler;

    /**
     * Runs on the main thread via the handler. The attach check drops results that arrive after
     * the fragment has left its activity, since the code below needs the activity and its
     * resources.
     */
    private void showApps(List<NamedEntry> list) {
        if (!this.isAttached()) {
            return;
        }
        // An empty list shows the empty-state text instead of an empty recycler.
        if (list.size() == 0) {
            this.showEmpty();
            return;
        }
        FragmentActivity activity = this.getActivity();
        Resources resources = this.getResources();
        this.recycler = new RecyclerView(activity, null, R.attr.verticalRecyclerViewStyle);
        this.recycler.addItemDecoration(new MarginDecoration(resources.getDimensionPixelSize(R.dimen.card_element_margin)));
        int horizontalMargin = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int verticalMargin = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        this.recycler.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        // Padding with clipToPadding off lets cards scroll into the padded edges instead of being
        // cut off at them.
        this.recycler.setClipToPadding(false);
        this.recycler.setLayoutManager(new LinearLayoutManager(activity));
        this.recycler.setAdapter(new ArchivedAppsAdapter(list));
        // Clearing first replaces the progress spinner or any earlier content, so the container
        // holds exactly one child.
        this.container.removeAllViews();
        this.container.addView(this.recycler);
    }

    public static ArchivedAppsFragment newInstance() {
        return new ArchivedAppsFragment();
    }

    /**
     * Replaces the container's content with the empty-archive message text.
     */
    private void showEmpty() {
        this.container.removeAllViews();
        TextView textView = new TextView(this.getActivity());
        textView.setText(R.string.apps_archive_empty);
        FrameLayout.LayoutParams layoutParams = LayoutHelper.createFrameLayoutParams(false, false);
        layoutParams.gravity = 17;
        textView.setLayoutParams(layoutParams);
        this.container.addView(textView);
    }

    /**
     * Shown while the archive list loads; showApps() replaces it once results arrive.
     */
    private void showProgress() {
        this.container.removeAllViews();
        FrameLayout.LayoutParams layoutParams = LayoutHelper.createFrameLayoutParams(false, false);
        layoutParams.gravity = 17;
        ProgressBar progressBar = new ProgressBar(this.getActivity());
        progressBar.setLayoutParams(layoutParams);
        this.container.addView(progressBar);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.container = new FrameLayout(this.getActivity());
        this.showProgress();
        this.loadInBackground();
        return this.container;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.appManager = new ArchiveManager(this.getActivity());
        this.handler = new Handler();
    }

    private void loadInBackground() {
        Resources resources = this.getResources();
        TaskThread taskThread = new TaskThread(ArchivedAppsFragment.class, resources.getString(R.string.task_description_database_operation), new Runnable(){

            @Override
            public void run() {
                try {
                    // Runs on the TaskThread, so listing and sorting stay off the main thread; the
                    // sort relies on NamedEntry's natural ordering.
                    final List<NamedEntry> list = ArchivedAppsFragment.this.appManager.listArchives();
                    Collections.sort(list);
                    // The final local list is handed to the main thread, which builds views from
                    // it.
                    ArchivedAppsFragment.this.handler.post(new Runnable(){

                        @Override
                        public void run() {
                            ArchivedAppsFragment.this.showApps(list);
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

    /**
     * Single view type: every row is an AppCardHolder bound to one NamedEntry, so onBindViewHolder
     * casts without checking.
     */
    public class ArchivedAppsAdapter
    extends RecyclerView.Adapter {
        private final List<NamedEntry> apps;
        private final AppCardHolder.AppClickListener infoListener;
        private final AppCardHolder.AppClickListener openListener;

        /**
         * Both listeners are built once and shared by every holder: open starts the app activity
         * for the entry's package, and info shows an AppDialog for the entry.
         */
        private ArchivedAppsAdapter(List<NamedEntry> list) {
            this.openListener = new AppCardHolder.AppClickListener(){

                @Override
                public void onAppSelected(AppEntry appEntry) {
                    AppLauncher.startAppActivity(ArchivedAppsFragment.this.getActivity(), appEntry.getPackageName(), -1, true, AppConstants.EventType.INFO, null, 4096);
                }
            };
            this.infoListener = new AppCardHolder.AppClickListener(){

                @Override
                public void onAppSelected(AppEntry appEntry) {
                    new AppDialog(ArchivedAppsFragment.this.getActivity(), appEntry, AppDialog.ItemKind.APP, AppConstants.EventType.INFO).show();
                }
            };
            this.apps = list;
        }

        @Override
        public int getItemCount() {
            return this.apps.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            NamedEntry namedEntry = this.apps.get(position);
            ((AppCardHolder)holder).bind(namedEntry);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_app_card, viewGroup, false);
            return new AppCardHolder(view, this.openListener, this.infoListener);
        }

    }

}
