/*
 * Builds a stack of historical charts (battery charge, battery rate, power use, overall usage,
 * wake lock and display usage) that share one zoomable time axis. onAttach keeps the host activity
 * and onCreate caches resources, settings and colors. onCreateView shows a progress bar and starts
 * a background thread running loadData, which builds the MeterModel and the selected app's series
 * and then posts buildCharts to the main-thread handler. buildCharts swaps the progress bar for a
 * scroll view of cards, registering every plot with a single ZoomablePlot so that zooming and
 * panning move all of them together. onDetach clears the host, and both loadData and buildCharts
 * stop early once it is null.
 */
package nextapp.sp.ui.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.apps.AppData;
import nextapp.sp.history.ProcessSampleSeries;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.history.SystemDataSettings;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.chart.BatteryChargePlotSource;
import nextapp.sp.ui.chart.BatteryRatePlotSource;
import nextapp.sp.ui.chart.ChargeDataSource;
import nextapp.sp.ui.chart.CurrentDataSource;
import nextapp.sp.ui.chart.DataUsagePlotSource;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.chart.MeterModel;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.chart.TimeRangeView;
import nextapp.sp.ui.chart.ZoomablePlot;
import nextapp.sp.ui.view.LabeledSwitch;
import nextapp.sp.ui.view.plot.ArrayLegend;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.view.plot.PlotManager;
import nextapp.sp.ui.view.plot.TimeAxisPlot;
import nextapp.sp.ui.view.plot.TimeAxisView;
import nextapp.sp.ui.view.plot.ZoomPanLayout;
import nextapp.sp.util.LongRange;

public class HistoryChartFragment extends Fragment {
    /**
     * Set in onCreate from getActivity() and used as the Context for every view and model built
     * here, including on the loader thread.
     */
    private Activity activity;
    private FrameLayout contentLayout;
    /**
     * Set in onAttach and cleared in onDetach, so a null value means the fragment is detached and
     * no charts should be built.
     */
    private HostActivity host;

    /**
     * Created in onCreate, which runs on the main thread, so work posted to it from the loader
     * thread runs on the UI thread.
     */
    private Handler handler;

    /**
     * The model of historical data.
     */
    private MeterModel historyService;

    /**
     * Chart data for the current selected process, if any.
     */
    private ProcessSampleSeries selectedProcess;

    /**
     * Chart data for the selected application, if any.
     */
    private SampleHistogram selectedApp;

    private AppPreferences settings;
    /**
     * Decides which optional chart cards buildCharts adds.
     */
    private SystemDataSettings historyOptions;
    /**
     * Replaced on each buildCharts call; all chart plots and range axes are added to it so they
     * share one visible time range.
     */
    private ZoomablePlot plotManager;

    /**
     * Color that marks the selected app's share in the power, usage and wake lock charts.
     */
    private int appColor;

    private MeterColors batteryStats;

    /**
     * Card element margin in pixels, cached in onCreate; only the range axes use it, while
     * buildCharts reads the same dimension again locally.
     */
    private int cardMargin;

    private int horizontalMargin;

    private Resources resources;

    /**
     * Create a new plot view for the range display.
     *
     * @param contentLayout the layout to which the range plot is added
     * @param plotManager   the zoom plot manager
     * @param visibleRange  the visible time range
     * @param forceAddPlot  add the plot regardless of how recently one was added
     */
    private void addRangePlot(LinearLayout contentLayout, PlotManager plotManager, LongRange visibleRange, boolean forceAddPlot) {
        // Range axes go between cards, so an empty layout has no card to put one after.
        int childCount = contentLayout.getChildCount();

        if (childCount == 0) {
            return;
        }

        if (!forceAddPlot) {
            // See if we even need to add a new range plot.
            int countSinceLastRangePlot = 0;
            // Counts the views added since the last TimeAxisView, walking back from the end; with
            // no axis present at all, every child is counted.
            for (int i = childCount - 1; i >= 0; --i) {
                View child = contentLayout.getChildAt(i);
                if (child instanceof TimeAxisView) {
                    break;
                }
                countSinceLastRangePlot++;
            }
            // Example: children are range selector, battery card, axis, rate card, power card;
            // walking back counts power and rate, then stops at the axis, so the count is 2 and a
            // new axis is added. Adding the usage card next gives a count of 1, so none is added
            // there.
            if (countSinceLastRangePlot < 2) {
                // Up to one plot since the last range plot created; no need to add a new one yet.
                return;
            }
        }

        TimeAxisView rangePlotView = new TimeAxisView(activity);
        rangePlotView.setRange(visibleRange);

        // The axis is registered with the plot manager before it is added to the layout, so it
        // follows zoom and pan like the chart plots.
        plotManager.addPlot(rangePlotView);
        // Inset by the card and activity margins horizontally, with a third of the card margin
        // above and below (integer division, so a 9 px margin gives 3 px).
        rangePlotView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, cardMargin + horizontalMargin, cardMargin / 3, cardMargin + horizontalMargin, cardMargin / 3));
        contentLayout.addView(rangePlotView);
    }

    public static HistoryChartFragment newInstance() {
        HistoryChartFragment instance = new HistoryChartFragment();
        return instance;
    }

    /**
     * Must run on the main thread; it is posted through the handler once loadData has filled
     * historyService and the selection fields.
     */
    private void buildCharts() {
        // The fragment may have been detached between loading and this posted call, so the field
        // is read again here.
        if (host == null) {
            return;
        }

        // The zoom manager and the x-axis both span the full sampled time range from the model's
        // start to its end.
        plotManager = new ZoomablePlot(historyService.startTime, historyService.endTime);
        LongRange totalTimeRange = new LongRange(historyService.startTime, historyService.endTime);
        plotManager.setXAxis(new TimeAxisPlot(totalTimeRange));

        int elementMargin = resources.getDimensionPixelSize(R.dimen.card_element_margin);

        ScrollView scrollView = new ScrollView(activity);
        int hMargin = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int vMargin = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        int listBottomMargin = resources.getDimensionPixelOffset(R.dimen.card_list_bottom_margin);
        // No padding is set on the scroll view itself; the bottom gap comes from the padding on
        // the zoom layout below, which can still be drawn into because clipping to padding is off.
        scrollView.setClipToPadding(false);

        ZoomPanLayout zoomPanLayout = new ZoomPanLayout(activity);
        zoomPanLayout.setPlotManager(plotManager);
        zoomPanLayout.setClipToPadding(false);
        zoomPanLayout.setPadding(0, 0, 0, listBottomMargin);
        scrollView.addView(zoomPanLayout);

        TimeRangeView trv = new TimeRangeView(activity);
        // The range selector drives the zoom through zoomHours, and is also the plot manager's
        // listener so it hears of zoom changes made elsewhere.
        trv.setOnRangeSelectionListener(new TimeRangeView.RangeSelectionListener() {
            @Override
            public void onRangeSelected(int selectedIndex) {
                plotManager.zoomHours(selectedIndex);
            }
        });
        trv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, 0, 0, 0, vMargin));
        plotManager.setListener(trv);
        zoomPanLayout.addView(trv);

        CardView cv;
        ColumnPlot cp;

        // Battery.
        cv = new CardView(activity, null, R.attr.cardStyle);
        cv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, hMargin + elementMargin, elementMargin, hMargin + elementMargin, elementMargin));
        zoomPanLayout.addView(cv);
        cp = new ColumnPlot(activity);
        cp.setTitle(R.string.historychart_battery);
        cp.setHeight(LayoutHelper.dpToPixels(activity, 80));
        cp.setData(new BatteryChargePlotSource(historyService.sample, batteryStats));
        cp.setYAxis(BatteryChargePlotSource.createLegend(activity));
        plotManager.addPlot(cp);
        cv.addView(cp);

        // Forced so the first time axis always appears right under the first chart, whatever
        // follows.
        addRangePlot(zoomPanLayout, plotManager, totalTimeRange, true);

        // Battery Rate.
        cv = new CardView(activity, null, R.attr.cardStyle);
        cv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, hMargin + elementMargin, elementMargin, hMargin + elementMargin, elementMargin));
        zoomPanLayout.addView(cv);
        cp = new ColumnPlot(activity);
        cp.setTitle(R.string.historychart_battery_rate);
        cp.setHeight(LayoutHelper.dpToPixels(activity, 80));
        cp.setData(new BatteryRatePlotSource(historyService.sample, batteryStats));
        cp.setYAxis(BatteryRatePlotSource.createLegend(activity));
        plotManager.addPlot(cp);
        cv.addView(cp);

        // System Data Power Use.
        if (historyOptions.dataCollectionEnabled) {
            cv = new CardView(activity, null, R.attr.cardStyle);
            cv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, hMargin + elementMargin, elementMargin, hMargin + elementMargin, elementMargin));
            zoomPanLayout.addView(cv);

            cp = new ColumnPlot(activity);
            cp.setTitle(R.string.historychart_power_use);
            cp.setHeight(LayoutHelper.dpToPixels(activity, 120));
            // With no selected app the histogram array is null and the legend below shows just one
            // all-apps entry; otherwise the app's histogram is drawn in appColor against the rest.
            cp.setData(new CurrentDataSource(
                    historyService.cellSample,
                    selectedApp == null ? null : new SampleHistogram[]{this.selectedApp},
                    this.batteryStats.processorBaseColor,
                    new int[] { appColor }));
            cp.setYAxis(CurrentDataSource.createCurrentAxis(activity));
            if (selectedApp == null) {
                cp.setLegend(new ArrayLegend(new String[]{
                        resources.getString(R.string.history_legend_all_apps)},
                        new int[]{resources.getColor(R.color.meter_processor_base)}));
            } else {
                cp.setLegend(new ArrayLegend(new String[]{
                        resources.getString(R.string.history_legend_this_app),
                        resources.getString(R.string.history_legend_other_apps),
                }, new int[]{
                        appColor,
                        resources.getColor(R.color.meter_processor_base),
                }));
            }
            plotManager.addPlot(cp);
            cv.addView(cp);

            addRangePlot(zoomPanLayout, plotManager, totalTimeRange, false);
        }

        // System Data Usage.
        if (historyOptions.overallDataEnabled) {
            // Read once here to set up the first data source and axis; later changes come from the
            // switch listener below.
            final boolean initialZoomSetting = settings.isProcessorChartZoom();

            cv = new CardView(activity, null, R.attr.cardStyle);
            cv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, hMargin + elementMargin, elementMargin, hMargin + elementMargin, elementMargin));
            zoomPanLayout.addView(cv);

            // Declared final so the switch listener can rebuild this plot's data and axis.
            final ColumnPlot cp2 = new ColumnPlot(activity);
            cp2.setTitle(R.string.historychart_usage);
            cp2.setHeight(LayoutHelper.dpToPixels(activity, 120));
            cp2.setData(new PercentDataSource(
                    historyService.sample,
                    selectedProcess == null ? null : new ProcessSampleSeries[]{this.selectedProcess},
                    this.batteryStats.processorBaseColor,
                    new int[] { appColor }, initialZoomSetting));
            cp2.setYAxis(PercentDataSource.createPercentAxis(activity, initialZoomSetting));
            // This legend is chosen by the app process data setting, not by whether a process is
            // selected, unlike the power use and wake lock cards which check selectedApp.
            if (historyOptions.appProcessDataEnabled) {
                cp2.setLegend(new ArrayLegend(new String[]{
                        resources.getString(R.string.history_legend_this_app),
                        resources.getString(R.string.history_legend_other_apps),
                }, new int[]{
                        appColor,
                        resources.getColor(R.color.meter_processor_base),
                }));
            } else {
                cp2.setLegend(new ArrayLegend(new String[]{
                        resources.getString(R.string.history_legend_all_apps)},
                        new int[]{resources.getColor(R.color.meter_processor_base)}));
            }
            plotManager.addPlot(cp2);
            cv.addView(cp2);

            LabeledSwitch ls = new LabeledSwitch(activity);
            ls.setChecked(settings.isProcessorChartZoom());
            // Toggling stores the new zoom choice, then replaces both the data source and the
            // percent axis so the two agree on the scale.
            ls.setOnChangeListener(new LabeledSwitch.ChangeListener() {
                @Override
                public void onChanged(LabeledSwitch labeledSwitch, boolean state) {
                    settings.setProcessorChartZoom(state);
                    cp2.setData(new PercentDataSource(historyService.sample,
                            selectedProcess == null ? null : new ProcessSampleSeries[]{selectedProcess},
                            batteryStats.processorBaseColor, new int[] { appColor }, state));
                    cp2.setYAxis(PercentDataSource.createPercentAxis(activity, state));
                }
            });
            // Added to the same CardView after the plot with top and end gravity, so the switch
            // sits over the card's upper corner.
            ls.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            cv.addView(ls);

            addRangePlot(zoomPanLayout, plotManager, totalTimeRange, false);
        }

        // System Data Wake Lock
        if (historyOptions.dataCollectionEnabled) {
            cv = new CardView(activity, null, R.attr.cardStyle);
            cv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, hMargin + elementMargin, elementMargin, hMargin + elementMargin, elementMargin));
            zoomPanLayout.addView(cv);

            cp = new ColumnPlot(activity);
            cp.setTitle(R.string.historychart_wake_lock);
            cp.setHeight(LayoutHelper.dpToPixels(activity, 60));
            // Built like the power use chart from the cell sample and the selected app's
            // histogram, but through ChargeDataSource with a charge axis.
            cp.setData(new ChargeDataSource(
                    historyService.cellSample,
                    selectedApp == null ? null : new SampleHistogram[]{this.selectedApp},
                    this.batteryStats.processorBaseColor,
                    new int[] { appColor }));
            cp.setYAxis(ChargeDataSource.createChargeAxis(activity));
            if (selectedApp == null) {
                cp.setLegend(new ArrayLegend(new String[]{
                        resources.getString(R.string.history_legend_all_apps)},
                        new int[]{resources.getColor(R.color.meter_processor_base)}));
            } else {
                cp.setLegend(new ArrayLegend(new String[]{
                        resources.getString(R.string.history_legend_this_app),
                        resources.getString(R.string.history_legend_other_apps)
                }, new int[]{
                        appColor,
                        resources.getColor(R.color.meter_processor_base)
                }));
            }
            plotManager.addPlot(cp);
            cv.addView(cp);

            addRangePlot(zoomPanLayout, plotManager, totalTimeRange, false);
        }

        // Display Usage.
        cv = new CardView(activity, null, R.attr.cardStyle);
        cv.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, hMargin + elementMargin, elementMargin, hMargin + elementMargin, elementMargin));
        zoomPanLayout.addView(cv);

        cp = new ColumnPlot(activity);
        cp.setLegend(new ArrayLegend(
                new String[] {
                        resources.getString(R.string.history_legend_foreground),
                        resources.getString(R.string.history_legend_display_on),
                },
                new int[] {
                        batteryStats.foregroundUsageColor,
                        resources.getColor(R.color.meter_display),
                }));
        cp.setTitle(R.string.historychart_display_usage);
        cp.setHeight(LayoutHelper.dpToPixels(activity, 80));
        cp.setData(new DataUsagePlotSource(historyService.sample, selectedProcess, batteryStats));
        cp.setYAxis(DataUsagePlotSource.createLegend(activity));
        plotManager.addPlot(cp);
        cv.addView(cp);

        addRangePlot(zoomPanLayout, plotManager, totalTimeRange, false);

        // Replaces the progress bar added by showLoading with the finished charts.
        contentLayout.removeAllViews();
        contentLayout.addView(scrollView);
        LongRange hostVisibleRange = host.getTargetInfo();
        // When the host supplies no range, the zoom is set from settings.getVersion(); otherwise
        // the host's range is applied through setVisibleRange with false.
        if (hostVisibleRange == null) {
            int initialZoomSetting = settings.getVersion();
            plotManager.zoomHours(initialZoomSetting);
        } else {
            plotManager.setVisibleRange(hostVisibleRange, false);
        }
    }

    /**
     * Clears contentLayout and shows a centered progress bar; onCreateView calls it before the
     * background load finishes.
     */
    private void showLoading() {
        contentLayout.removeAllViews();
        FrameLayout.LayoutParams lp = LayoutHelper.createFrameLayoutParams(false, false);
        lp.gravity = Gravity.CENTER;
        ProgressBar pb = new ProgressBar(getActivity());
        pb.setLayoutParams(lp);
        contentLayout.addView(pb);
    }

    /**
     * Runs on the background thread started in onCreateView, so building the model and samples
     * stays off the UI thread.
     */
    private void loadData() {
        // Copied to a local so the null check and the reads below use one reference even if
        // onDetach clears the field meanwhile.
        final HostActivity host = this.host;
        if (host == null) {
            return;
        }

        PackageRegistry packageRegistry = new PackageRegistry(activity);
        // Builds the model from the current time and a fixed value of 168; buildCharts reads its
        // start and end times and samples.
        historyService = new MeterModel(activity, packageRegistry, System.currentTimeMillis(), 168);
        selectedProcess = historyService.getProcessSample(host.getAppPackageName());

        AppData appData = host.getAppEntry();
        if (appData == null) {
            selectedApp = null;
        } else {
            // Apps that declare a shared user id are looked up by that id; the package name is
            // used only when it is absent.
            String key = appData.sharedUserId;
            if (key == null) {
                key = host.getAppPackageName();
            }
            selectedApp = historyService.createCategorySample(key);
        }

        // Views must be built on the UI thread, so chart building is handed back through the
        // handler created in onCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                buildCharts();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Build content asynchronously.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }).start();

        contentLayout = new FrameLayout(activity);
        showLoading();

        return contentLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement HostActivity, or this cast throws ClassCastException.
        host = (HostActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach and before onCreateView, so activity, resources, handler and
        // settings are ready before the loader thread starts.
        activity = getActivity();
        resources = getResources();
        handler = new Handler();

        settings = AppPreferences.from(activity);
        // Reused by addRangePlot to lay out each range axis.
        cardMargin = resources.getDimensionPixelSize(R.dimen.card_element_margin);
        horizontalMargin = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);

        batteryStats = MeterColors.getInstance(activity);

        appColor = resources.getColor(R.color.meter_processor_app_4);

        historyOptions = new SystemDataSettings(activity, settings);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host makes a loadData or buildCharts call still pending return without
        // building anything.
        host = null;
    }
}
