/*
 * Base for history consumption tabs. onCreateView returns an empty frame and starts a thread that
 * runs prepareViews, then posts buildLayout to the handler. buildLayout adds a time-range selector
 * and a list, sets ready, and starts the first refresh. A RefreshThread compares the host's range
 * and stats flag with the last values used; when they differ it calls computeConsumption and posts
 * an UpdateRunnable. That runnable feeds the adapter and can move the selector and plot. onCreate
 * must run first, because the other steps use the activity, resources and handler it sets.
 */
package nextapp.sp.ui.history;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.ui.chart.BatteryChargePlotSource;
import nextapp.sp.ui.chart.BatteryRatePlotSource;
import nextapp.sp.ui.chart.MeterModel;
import nextapp.sp.ui.chart.TimeRangeView;
import nextapp.sp.ui.chart.ZoomablePlot;
import nextapp.sp.ui.view.MarginDecoration;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.view.plot.PlotManager;
import nextapp.sp.ui.view.plot.TimeAxisPlot;
import nextapp.sp.ui.view.plot.TimeAxisView;
import nextapp.sp.ui.view.plot.ZoomPanLayout;
import nextapp.sp.util.LongRange;
import nextapp.sp.util.Util;

/**
 * The type parameter Consumption is the row type that computeConsumption produces and the adapter
 * receives.
 */
abstract class ConsumptionFragment<Consumption> extends HistoryPagerFragment.ScrollHistoryFragment {

    /**
     * Called on the refresh thread; returning null ends that refresh with no update posted.
     */
    abstract List<Consumption> computeConsumption(LongRange range, boolean showStats);
    /**
     * Called once, from buildLayout.
     */
    abstract ConsumptionAdapter<Consumption> createAdapter();

    /**
     * Runs on the init thread, not the handler's. It builds the zoomable plot over the sampled
     * series' full time span; plotManager stays null until then.
     */
    void prepareViews() {
        HistoryInterface host = this.host;
        if (host == null) {
            return;
        }

        HistorySeries series = host.getHistoryStore().sample;
        dataSource = host.getStatsDatabase();
        helper = new HistoryStore(activity);
        plotManager = new ZoomablePlot(series.startTime, series.endTime);
        plotManager.setXAxis(new TimeAxisPlot(new LongRange(series.startTime, series.endTime)));
        plotManager.setListener(new PlotManager.Listener() {

            @Override
            public void onViewportChanged(float centerTime, float timeSpan, boolean animate) {
                HistoryInterface host = ConsumptionFragment.this.host;
                if (host == null) {
                    return;
                }
                host.setRange(plotManager.getVisibleRange(), false);
                rangeSelector.setRange(plotManager.getVisibleRange(), false);
                // A viewport-driven refresh passes false, so the resulting update does not push
                // the range back into the selector and plot that just moved.
                startRefresh(false);
            }
        });
    }

    /**
     * AppConstants.initialize and prepareViews run before buildLayout is posted, so the plot and
     * data source exist when the layout and first refresh need them.
     */
    private void initData() {
        AppConstants.initialize();

        prepareViews();
        handler.post(new Runnable() {

            @Override
            public void run() {
                buildLayout();
            }
        });
    }

    /**
     * Set only at the end of buildLayout; until then startRefresh returns at once, because the
     * adapter and selector do not exist yet.
     */
    boolean ready;

    private void buildLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        rangeSelector = new TimeRangeView(activity);
        rangeSelector.setOnRangeSelectionListener(new TimeRangeView.RangeSelectionListener() {

            @Override
            public void onRangeSelected(int hours) {
                HistoryInterface host = ConsumptionFragment.this.host;
                if (host == null) {
                    return;
                }
                // The range ends at the host's creation time; for 24 hours the start is end −
                // 86,400,000 ms. The 60L keeps the product in long arithmetic.
                plotManager.zoomHours(hours);
                long endTime = host.getCreationTime();
                long startTime = endTime - (hours * 60L * 60 * 1000);
                host.setRange(new LongRange(startTime, endTime), true);
                startRefresh(true);
            }
        });
        rangeSelector.setLayoutParams(LayoutHelper.createLinearLayoutParams(true, false));
        layout.addView(rangeSelector);

        RecyclerView recyclerView =
                new RecyclerView(activity, null, R.attr.verticalRecyclerViewStyle);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(
                new MarginDecoration(resources.getDimensionPixelSize(R.dimen.card_element_margin)));
        int padding = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int vPadding = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        recyclerView.setPadding(padding, vPadding, padding, vPadding);
        // With clipping off, rows scroll through the padded area instead of being cut at it.
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutParams(LayoutHelper.createWeightedLinearLayoutParams(true, true, 1));
        layout.addView(recyclerView);

        // This swaps the initially empty frame from onCreateView for the real layout.
        container.removeAllViews();
        container.addView(layout);
        ready = true;

        startRefresh(true);
    }

    /**
     * Built once: "<" followed by TextSpans.formatPercentTwoDecimals(0.01f), with the whole text
     * at 0.7 size.
     */
    static final CharSequence lessThanLabel;
    static {
        SpannableStringBuilder ssb = new SpannableStringBuilder("<");
        ssb.append(TextSpans.formatPercentTwoDecimals(0.01f));
        int l = ssb.length();
        ssb.setSpan(new RelativeSizeSpan(0.7f), 0, l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        lessThanLabel = ssb;
    }

    /**
     * At most one refresh thread runs at a time. While one runs, further calls are dropped and
     * their animate flag is lost. The running thread still re-reads the host range on each pass,
     * so a change made meanwhile is still applied.
     */
    private void startRefresh(boolean animate) {
        if (!ready) {
            return;
        }

        if (refreshThread == null || refreshThread.finished) {
            refreshThread = new RefreshThread(animate);
            refreshThread.start();
        }
    }

    /**
     * Eleven entries set in onCreate; the last is used for every row past the tenth.
     */
    int[] colors;
    Activity activity;
    Resources resources;
    FrameLayout container;
    Handler handler;
    int margin;
    /**
     * Written by the refresh thread at the start of each run.
     */
    long lastUpdateTime;
    /**
     * Recomputed on the refresh thread each time the range changes.
     */
    HistorySeries.HistorySummary summary;

    PackageRegistry dataSource;
    HistoryStore helper;

    /**
     * The stats flag and range of the last computed update, compared on each refresh pass to
     * detect a change.
     */
    private boolean showingStats;
    LongRange range;
    private TimeRangeView rangeSelector;
    private ZoomablePlot plotManager;
    private ConsumptionAdapter<Consumption> adapter;
    private RefreshThread refreshThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new FrameLayout(activity);

        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        });
        initThread.start();

        return this.container;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (plotManager != null) {
                HistoryInterface host = this.host;
                if (host == null) {
                    return;
                }
                plotManager.setVisibleRange(host.getRange(), host.isRangeSet());
            }
            startRefresh(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = getResources();
        handler = new Handler();
        margin = LayoutHelper.dpToPixels(activity, 8);

        // Entries 0 to 9 are the row colors in display order, starting at meter_pie_06 and
        // wrapping to meter_pie_00. Entry 10 is the shared color for all later rows.
        colors = new int[11];
        colors[0] = resources.getColor(R.color.meter_pie_06);
        colors[1] = resources.getColor(R.color.meter_pie_07);
        colors[2] = resources.getColor(R.color.meter_pie_08);
        colors[3] = resources.getColor(R.color.meter_pie_09);
        colors[4] = resources.getColor(R.color.meter_pie_00);
        colors[5] = resources.getColor(R.color.meter_pie_01);
        colors[6] = resources.getColor(R.color.meter_pie_02);
        colors[7] = resources.getColor(R.color.meter_pie_03);
        colors[8] = resources.getColor(R.color.meter_pie_04);
        colors[9] = resources.getColor(R.color.meter_pie_05);
        colors[10] = resources.getColor(R.color.meter_generic_unused);
    }

    /**
     * setData receives the new rows together with the range's length.
     */
    abstract static class ConsumptionAdapter<Consumption> extends RecyclerView.Adapter {
        abstract void setData(List<Consumption> items, long rangeLength);
    }

    /**
     * Row layouts used by subclasses must contain these view ids, or the matching fields are null.
     */
    abstract class ItemViewHolder extends RecyclerView.ViewHolder
            implements IconLoader.IconCallback {

        final ImageView iconView;
        final TextView titleView;
        final TextView detailView;
        final TextView usageView;
        final Context context;
        final View legendView;

        ItemViewHolder(View view) {
            super(view);
            context = view.getContext();

            iconView = (ImageView) view.findViewById(R.id.app_icon);
            titleView = (TextView) view.findViewById(R.id.app_title);
            detailView = (TextView) view.findViewById(R.id.app_detail);
            usageView = (TextView) view.findViewById(R.id.app_usage);
            legendView = view.findViewById(R.id.app_legend_color);
        }
    }

    /**
     * A minimal AppEntry for AppDialog: it has a fixed label, takes its icon from the registry on
     * request, reports version 0, is never a system item and is always enabled.
     */
    class ListItem implements AppEntry {
        private final String packageName;

        private final CharSequence label;

        private final PackageRegistry dataSource;

        ListItem(String packageName, CharSequence label, PackageRegistry dataSource) {
            this.packageName = packageName;
            this.label = label;
            this.dataSource = dataSource;
        }

        @Override
        public Drawable getIcon(Context context) {
            return dataSource.getAppIcon(packageName);
        }

        @Override
        public CharSequence getLabel() {
            return label;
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
        public boolean isSystemItem() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * All three charts are registered with the shared plotManager so they zoom and pan together.
     * This needs prepareViews to have run and host to be non-null, since host is dereferenced
     * directly.
     */
    class ChartsView extends ZoomPanLayout {
        ChartsView(Context context) {
            super(context);
            setPlotManager(plotManager);

            MeterModel helper = ConsumptionFragment.this.host.getHistoryStore();
            HistorySeries series = helper.sample;

            // Battery charge chart.
            CardView cardView = new CardView(activity, null, R.attr.cardStyle);
            addView(cardView);
            ColumnPlot plot = new ColumnPlot(activity);
            plot.setTitle(R.string.historychart_battery);
            plot.setHeight(LayoutHelper.dpToPixels(activity, 48));
            plot.setData(new BatteryChargePlotSource(series, helper.colors));
            plot.setYAxis(BatteryChargePlotSource.createShortLegend(context));
            plotManager.addPlot(plot);
            cardView.addView(plot);

            // Battery rate chart.
            CardView rateCardView = new CardView(activity, null, R.attr.cardStyle);
            rateCardView.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, resources.getDimensionPixelSize(R.dimen.card_element_margin) * 2));
            addView(rateCardView);
            ColumnPlot ratePlot = new ColumnPlot(activity);
            ratePlot.setTitle(R.string.historychart_battery_rate);
            ratePlot.setHeight(LayoutHelper.dpToPixels(activity, 48));
            ratePlot.setData(new BatteryRatePlotSource(series, helper.colors));
            ratePlot.setYAxis(BatteryRatePlotSource.createLegend(context));
            plotManager.addPlot(ratePlot);
            rateCardView.addView(ratePlot);

            // Time axis.
            TimeAxisView timeAxisView = new TimeAxisView(activity);
            timeAxisView.setRange(new LongRange(helper.startTime, helper.endTime));
            plotManager.addPlot(timeAxisView);
            timeAxisView.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, resources.getDimensionPixelSize(R.dimen.card_element_margin)));
            addView(timeAxisView);

            // Set initial display.
            HistoryInterface host = ConsumptionFragment.this.host;
            // The initial viewport comes from the host's range and is not animated.
            plotManager.setVisibleRange(host.getRange(), false);
        }

        /**
         * A view can have only one parent, so the plot is detached from any earlier card before
         * being placed in a new one.
         */
        void addPlot(ColumnPlot plot) {
            if (plot.getParent() != null) {
                ((ViewGroup) plot.getParent()).removeView(plot);
            }

            CardView cardView = new CardView(activity, null, R.attr.cardStyle);
            cardView.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, resources.getDimensionPixelSize(R.dimen.card_element_margin) * 2));
            addView(cardView);
            plotManager.addPlot(plot);
            cardView.addView(plot);
        }
    }

    private class RefreshThread extends Thread {

        private UpdateRunnable task;
        private boolean finished;
        private final boolean notifyViews;

        private RefreshThread(boolean notifyViews) {
            this.notifyViews = notifyViews;
        }

        @Override
        public void run() {
            HistoryInterface host = ConsumptionFragment.this.host;
            if (host == null) {
                return;
            }
            lastUpdateTime = System.currentTimeMillis();
            // Passes 0 and 1 run back to back, and later passes wait 100 ms first. The loop ends
            // when the range is null, when computeConsumption returns null, when interrupted, or
            // when a pass finds nothing changed. A range that moves during a computation is
            // therefore recomputed on the next pass.
            for (int i = 0; ; ++i) {
                if (i > 1) {
                    try {
                        // Pause between repeated updates.
                        sleep(100);
                    } catch (InterruptedException e) {
                        // Canceled.
                        finished = true;
                        return;
                    }
                }
                LongRange range = host.getRange();
                boolean showingStats = host.isRangeSet();
                if (range == null) {
                    finished = true;
                    return;
                }
                // Both the stats flag and the range must match the last update for the thread to
                // stop.
                if (showingStats == ConsumptionFragment.this.showingStats && Util.equalsNullSafe(range, ConsumptionFragment.this.range)) {
                    // Nothing changed since the last update.
                    finished = true;
                    return;
                }
                // These are stored before computing, so the next pass compares against this pass's
                // values.
                ConsumptionFragment.this.range = range;
                ConsumptionFragment.this.showingStats = showingStats;
                HistorySeries series = host.getHistoryStore().sample;
                summary = series.summarize(range);

                List<Consumption> stats = computeConsumption(range, showingStats);
                if (stats == null) {
                    finished = true;
                    return;
                }

                // Dropping a still-pending older update means only the newest list reaches the
                // adapter.
                if (task != null) {
                    handler.removeCallbacks(task);
                }
                // The UpdateRunnable's animate flag receives showingStats, while notifyViews keeps
                // the value given to this thread.
                task = new UpdateRunnable(range, showingStats, notifyViews, stats);
                handler.post(task);
            }
        }
    }

    /**
     * Runs on the handler's thread, where the adapter and views are touched.
     */
    private class UpdateRunnable implements Runnable {

        private final LongRange range;
        private final boolean animate;
        private final boolean notifyViews;
        private final List<Consumption> items;

        private UpdateRunnable(LongRange range, boolean animate, boolean notifyViews, List<Consumption> items) {
            this.range = range;
            this.animate = animate;
            this.notifyViews = notifyViews;
            this.items = items;
        }

        @Override
        public void run() {
            adapter.setData(items, range.length());

            // Viewport-driven refreshes pass false here, leaving the selector and plot where the
            // user moved them.
            if (notifyViews) {
                rangeSelector.setRange(range, animate);
                plotManager.setVisibleRange(range, animate);
            }
        }
    }
}
