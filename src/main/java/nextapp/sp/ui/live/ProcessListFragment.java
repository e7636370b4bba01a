/*
 * Shows a live list of running processes with a processor overview card on top, and menu options
 * for which system processes to show and how to sort them. onCreate registers a local broadcast
 * receiver and starts a thread that builds the PackageRegistry and ProcessMeter. After that, each
 * refresh broadcast runs loadProcesses on a new thread, which samples processes under a lock and
 * posts the result to the main-thread handler. The first non-empty result replaces the progress
 * spinner with a RecyclerView and a stop button, and later results only rebind the adapter. The
 * attached activity or parent fragment must supply StatisticsSource, which onAttach checks.
 */
package nextapp.sp.ui.live;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.License;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.PackageEntry;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process2.ProcessEntry;
import nextapp.sp.process2.ProcessMeter;
import nextapp.sp.process2.ProcessSampler;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.ui.view.MarginDecoration;
import nextapp.sp.ui.view.process.ProcessorOverviewCard;
import nextapp.sp.util.LruMap;

public class ProcessListFragment extends LivePagerFragment.ScrollFragment {

    /**
     * Row for one process or process group. It keeps the bound entry so the click handlers and the
     * asynchronous icon callback act on whatever the row currently shows.
     */
    private class ProcessViewHolder extends RecyclerView.ViewHolder implements IconLoader.IconCallback {
        private final TextView detailView;
        private final Context context;
        private final View legendView;
        private final TextView titleView;
        private final TextView usageView;

        private final ImageView iconView;

        private Drawable icon;
        private ProcessEntry process;

        private String detailText;
        private String titleText;

        private ProcessViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            iconView = (ImageView) itemView.findViewById(R.id.app_icon);

            titleView = (TextView) itemView.findViewById(R.id.app_title);
            detailView = (TextView) itemView.findViewById(R.id.app_detail);
            usageView = (TextView) itemView.findViewById(R.id.app_usage);
            legendView = itemView.findViewById(R.id.app_legend_color);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A group row (groupCount above zero) switches to showing all system processes
                    // for this fragment only: persist is false, so the saved preference stays
                    // unchanged.
                    if (process.groupCount > 0) {
                        setSystemMode(AppPreferences.ProcessDisplayMode.SHOW_SYSTEM, false);

                        Snackbar.make(container, R.string.process_toast_showing_system_temporary,
                                Snackbar.LENGTH_LONG).show();

                        // processes stays null until the first load finishes. The list already
                        // loaded is rebound at once, and setSystemMode has already passed the new
                        // filter to the loader.
                        if (processes != null) {
                            adapter.setItems(processes);
                        }

                    } else {
                        // A single process opens the app screen with its label, its pid and
                        // whether the label resolved to a package.
                        AppLauncher.startAppActivityDefault(context, process.label, process.pid, process.labelResolved,
                                AppConstants.EventType.STATUS);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Group rows get no context menu, and returning false leaves the long press
                    // unconsumed.
                    if (process.groupCount > 0) {
                        return false;
                    }

                    new AppContextMenu(activity, process, titleText, icon, container).show();

                    return true;
                }
            });
        }

        /**
         * Picks the title, detail and icon for one of three cases: a group, a process whose label
         * resolved to an app package, or an unresolved system process.
         */
        private void bind(ProcessEntry process) {
            this.process = process;

            // Groups show their label and a plural process count; for example, groupCount 3
            // selects the count_processes plural for 3.
            if (process.groupCount > 0) {
                titleText = process.label;
                detailText = resources.getQuantityString(R.plurals.count_processes, process.groupCount, process.groupCount);
                icon = resources.getDrawable(R.drawable.ic_app_default);
            } else if (process.labelResolved) {
                titleText = processSource.getAppLabel(process.label);
                detailText = process.label;
                icon = iconCache.get(process.label);
                // On a cache miss the icon loads asynchronously. Until onIconLoaded runs, the icon
                // view is given the null icon and shows no image.
                if (icon == null) {
                    // Load icon.
                    IconLoader.load(context, "app_card", new PackageEntry(process.label), this);
                }
            } else {
                titleText = process.label;
                detailText = resources.getString(R.string.process_system_detail);
                icon = resources.getDrawable(R.drawable.ic_app_default);
            }

            // Zero usage shows a dimmed small-caps idle tag with no color. Otherwise usage is
            // divided by 10 and by the CPU count, so usage 250 on 4 cores gives 6.25.
            if (process.usage == 0) {
                usageView.setText(TextSpans.toSmallCaps(ProcessListFragment.this.getString(R.string.process_idle)));
                usageView.setAlpha(0.4f);
                usageView.setTextSize(12f);
                usageView.setBackgroundColor(0);
                legendView.setBackgroundColor(0);
            } else {
                usageView.setText(TextSpans.formatPercentOneDecimal(process.usage / 10f / CpuInfo.cpuCount));
                usageView.setAlpha(1f);
                usageView.setTextSize(20f);
                // Masking with 0xAFFFFFFF keeps the color channels and clears some alpha bits, so
                // an opaque bar color (alpha 0xFF) becomes alpha 0xAF behind the text, while the
                // legend strip uses the full color.
                usageView.setBackgroundColor(process.barColor & 0xAFFFFFFF);
                legendView.setBackgroundColor(process.barColor);
            }

            iconView.setImageDrawable(icon);
            titleView.setText(titleText);
            detailView.setText(detailText);
        }

        /**
         * The view update is posted to the handler created in onCreate, so it runs on the main
         * thread.
         */
        @Override
        public void onIconLoaded(final AppEntry entry, final Drawable icon) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The holder may have been rebound to another row while the icon loaded.
                    // Comparing the package name with the current label means a late icon is
                    // neither cached nor shown for the wrong process.
                    if (process != null && entry.getPackageName().equals(process.label)) {
                        iconCache.put(process.label, icon);
                        iconView.setImageDrawable(icon);
                    }
                }
            });
        }
    }

    /**
     * Wraps the processor overview card at adapter position 0, which receives the same process
     * list as the rows.
     */
    public class OverviewViewHolder extends RecyclerView.ViewHolder {
        private final ProcessorOverviewCard processorCard;

        public OverviewViewHolder(ProcessorOverviewCard itemView) {
            super(itemView);
            processorCard = itemView;
        }

        private void bindProcesses(List<ProcessEntry> snapshot) {
            processorCard.updateData(snapshot, processSource);
        }
    }

    /**
     * Position 0 is always the overview card (view type 2), and position n shows items[n - 1]
     * (type 1). For example, 3 processes give 4 items, and position 3 shows the third process.
     */
    public class ProcessAdapter extends RecyclerView.Adapter {
        /**
         * Starts empty, so getItemCount returns 1 and only the overview card shows before data
         * arrives.
         */
        private List<ProcessEntry> items = Collections.emptyList();

        /**
         * Replaces the list by reference and redraws every row. The callers here run on the main
         * thread, either through a handler post or in a click listener.
         */
        private void setItems(List<ProcessEntry> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                ((OverviewViewHolder) holder).bindProcesses(items);
            } else {
                ((ProcessViewHolder) holder).bind(items.get(position - 1));
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            switch (viewType) {
                default:
                    // getItemViewType only returns 1 or 2, so any other value throws.
                    throw new IllegalStateException();

                case 1: {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View itemView = inflater.inflate(R.layout.layout_process_card, parent, false);
                    return new ProcessViewHolder(itemView);
                }

                case 2: {
                    ProcessorOverviewCard itemView = new ProcessorOverviewCard(context);
                    // The card's legend is turned off; each process row colors its own legend
                    // strip instead.
                    itemView.setLegendEnabled(false);
                    itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT));
                    return new OverviewViewHolder(itemView);
                }
            }
        }
    }

    private ProcessAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private Activity activity;
    private FrameLayout container;
    /**
     * LruMap limited to 25 app icons keyed by package name. Only onIconLoaded fills it, and bind
     * reads it.
     */
    private final LruMap<String, Drawable> iconCache = new LruMap<String, Drawable>(25);
    /**
     * Each refresh broadcast starts a new thread, because loadProcesses samples on the calling
     * thread. Overlapping threads queue on its lock.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadProcesses();
                }
            });
            t.start();
        }
    };
    private boolean loading;
    private StatisticsSource provider;
    private RecyclerView recyclerView;
    /**
     * False while the spinner is shown. loadProcesses checks it so the list view is built once per
     * spinner.
     */
    private boolean showingList = false;

    private Handler handler;

    private PackageRegistry processSource;
    private ProcessMeter processLoader;

    private List<ProcessEntry> processes;

    private boolean ready = false;

    /**
     * Default until onCreate reads the saved mode; initLoader then passes the mode to the loader.
     */
    private AppPreferences.ProcessDisplayMode systemMode = AppPreferences.ProcessDisplayMode.HIDE_SYSTEM;

    /**
     * With persist false the mode lasts only for this fragment. Invalidating the options menu
     * re-runs onCreateOptionsMenu, so the checked item follows the mode.
     */
    private void setSystemMode(AppPreferences.ProcessDisplayMode systemMode, boolean persist) {
        this.systemMode = systemMode;
        processLoader.setSystemFilter(systemMode);

        if (persist) {
            settings.setProcessDisplayMode(systemMode);
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    private AppPreferences.SortMode sortMode = AppPreferences.SortMode.CONSUMPTION;

    /**
     * Unlike the system mode, the sort mode is not saved to preferences.
     */
    private void setSortMode(AppPreferences.SortMode sortMode) {
        this.sortMode = sortMode;
        processLoader.setSortMode(sortMode);
    }

    private AppPreferences settings;
    private Resources resources;

    public static ProcessListFragment newInstance() {
        return new ProcessListFragment();
    }

    /**
     * Runs on the background thread started in onCreate. ready is set only after the loader exists, so
     * refreshes arriving earlier return without loading.
     */
    private void initLoader() {
        processSource = new PackageRegistry(activity);
        processLoader = new ProcessMeter(activity, processSource);
        processLoader.setSystemFilter(systemMode);
        ready = true;
        loadProcesses();
    }

    /**
     * Clears the container and centres a spinner. showingList is reset so the next loaded result
     * rebuilds the RecyclerView.
     */
    private void showProgress() {
        showingList = false;

        container.removeAllViews();

        FrameLayout.LayoutParams params = LayoutHelper.createFrameLayoutParams(false, false);
        params.gravity = Gravity.CENTER;

        ProgressBar pb = new ProgressBar(getActivity());
        pb.setLayoutParams(params);
        container.addView(pb);
    }

    /**
     * Builds the RecyclerView, its adapter and the stop button, then swaps them in for the
     * spinner. It runs on the main thread from a handler post, before the adapter.setItems call
     * that follows it.
     */
    private void showList() {
        showingList = true;

        recyclerView = new RecyclerView(activity, null, R.attr.verticalRecyclerViewStyle);
        recyclerView.addItemDecoration(new MarginDecoration(resources.getDimensionPixelSize(R.dimen.card_element_margin)));
        int listBottomPadding = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int listSidePadding = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        int listTopPadding = resources.getDimensionPixelSize(R.dimen.card_list_bottom_margin_fab);
        recyclerView.setPadding(listBottomPadding, listSidePadding, listBottomPadding, listTopPadding);
        // Padding is not clipped, so rows scroll through the padded edges instead of being cut off
        // at them.
        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        adapter = new ProcessAdapter();
        recyclerView.setAdapter(adapter);

        // Create fab
        final FloatingActionButton fab = new FloatingActionButton(activity);
        fab.setImageResource(R.drawable.ic_fab_stop);
        fab.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.colorAccentActionSevere)));
        FrameLayout.LayoutParams params = LayoutHelper.createFrameLayoutParams(false, false);
        params.gravity = Gravity.BOTTOM | Gravity.END;

        int fabHorizontalMargin = resources.getDimensionPixelSize(R.dimen.fab_horizontal_margin);
        int fabVerticalMargin = resources.getDimensionPixelSize(R.dimen.fab_vertical_margin);

        params.setMargins(fabHorizontalMargin, fabVerticalMargin,
                fabHorizontalMargin, fabVerticalMargin);

        fab.setLayoutParams(params);
        // A tap only shows a hint. Ending all processes needs a long press, which calls
        // ProcessActions.killAll.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(fab, R.string.app_toast_process_end_all_long_press, Snackbar.LENGTH_LONG).show();
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ProcessActions.killAll(activity, fab);
                return true;
            }
        });

        container.removeAllViews();
        container.addView(recyclerView);
        container.addView(fab);
    }

    /**
     * Runs on a background thread, either from initLoader or from a broadcast. The lock stops two
     * refreshes from sampling at once, and the ready check drops refreshes that arrive before
     * initLoader finishes.
     */
    private void loadProcesses() {
        synchronized (this) {
            if (!ready) {
                return;
            }

            if (loading) {
                return;
            }

            loading = false;

            if (processSource == null) {
                processSource = provider.getStatistics();
                if (processSource == null) {
                    return;
                }
            }

            // Refreshes the sampled process data before the meter's entries are read.
            ProcessSampler.refresh(activity);

            final List<ProcessEntry> processes = processLoader.getEntries();

            // Kept for the group-row click, which rebinds this list after changing the filter.
            this.processes = processes;

            // An empty result posts nothing, so the spinner or the previous list stays on screen.
            if (processes.size() > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first posted result swaps the spinner for the list; later results
                        // only rebind the adapter.
                        if (!showingList) showList();
                        adapter.setItems(processes);
                    }
                });
            }
        }
    }

    /**
     * Returns the level flag of the license feature level for app process data.
     */
    public static boolean isProcessDataEnabled(Context context) {
        return License.getFeatureLevel(context, License.ProcessDataScope.APP_PROCESS_DATA).level;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain FrameLayout is the root. It starts with the spinner, and showList later replaces
        // its children.
        this.container = new FrameLayout(getActivity());
        showProgress();
        return this.container;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        StatisticsSource provider = null;
        // The context is checked first, then getParentFragment(). One of them must implement
        // StatisticsSource, otherwise this throws.
        if (activity instanceof StatisticsSource) {
            provider = (StatisticsSource) activity;
        } else if (getParentFragment() instanceof StatisticsSource) {
            provider = (StatisticsSource) getParentFragment();
        } else {
            throw new RuntimeException(activity.toString() + " must implement StatisticsSource");
        }

        this.provider = provider;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_process_list, menu);

        // Set menu state
        switch (systemMode) {
            // Checks the one system-display item that matches systemMode.
            case HIDE_SYSTEM:
                menu.findItem(R.id.action_show_system_processes_none).setChecked(true);
                break;

            case SHOW_ACTIVE_SYSTEM:
                menu.findItem(R.id.action_show_system_processes_active).setChecked(true);
                break;

            case SHOW_SYSTEM:
                menu.findItem(R.id.action_show_system_processes_all).setChecked(true);
                break;
        }

        // The sort item is set checked only when sorting by NAME.
        if (sortMode == AppPreferences.SortMode.NAME) {
            menu.findItem(R.id.action_sort_by_name).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId){
            case R.id.action_show_system_processes_active: {
                setSystemMode(AppPreferences.ProcessDisplayMode.SHOW_ACTIVE_SYSTEM, true);
                return true;
            }

            case R.id.action_show_system_processes_all: {
                setSystemMode(AppPreferences.ProcessDisplayMode.SHOW_SYSTEM, true);
                return true;
            }

            case R.id.action_show_system_processes_none: {
                setSystemMode(AppPreferences.ProcessDisplayMode.HIDE_SYSTEM, true);
                return true;
            }

            case R.id.action_sort_by_name: {
                // The sort item toggles between CONSUMPTION and NAME, and its check mark follows
                // the new mode.
                AppPreferences.SortMode sortMode = this.sortMode == AppPreferences.SortMode.CONSUMPTION
                        ? AppPreferences.SortMode.NAME : AppPreferences.SortMode.CONSUMPTION;
                setSortMode(sortMode);
                item.setChecked(this.sortMode == AppPreferences.SortMode.NAME);
                return true;
            }

            case R.id.action_help: {
                AppConstants.showHelp(activity, "Live_Running");
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread during onCreate, so Runnables posted from background threads
        // run there.
        handler = new Handler();
        resources = getResources();

        activity = getActivity();
        settings = AppPreferences.from(activity);
        // The saved display mode is read before the init thread starts, so initLoader applies it.
        systemMode = settings.getProcessDisplayMode();

        broadcastManager = LocalBroadcastManager.getInstance(activity);
        // Registered here and unregistered in onDestroy().
        broadcastManager.registerReceiver(receiver, new IntentFilter(AppConstants.ACTION_PROCESS_REFRESH));

        setHasOptionsMenu(true);

        // Builds the registry and meter off the main thread; initLoader ends by loading the first
        // list.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                initLoader();
            }
        });
        t.start();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so no further refresh broadcasts reach the
        // receiver after destruction.
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onAttach sets it again.
        provider = null;
    }

}
