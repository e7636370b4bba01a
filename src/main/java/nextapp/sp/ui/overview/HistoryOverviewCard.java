/*
 * Card showing the last two hours of history: a battery charge chart, a usage chart, and a row of
 * up to three top apps. The top apps come either from per-process usage or from power consumption,
 * depending on the stored overview mode. loadSummary stores the package registry and starts a
 * TaskThread that runs loadData. loadData queries HistoryStore and builds both chart sources off
 * the UI thread, then posts updateViews to the Handler made in the constructor, so view changes
 * run on the thread that built the card. refresh repeats the load at most once a minute. Fields
 * written by loadData are read by updateViews after that post.
 */
package nextapp.sp.ui.overview;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.License;
import nextapp.sp.R;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.history.PowerConsumption;
import nextapp.sp.history.ProcessConsumption;
import nextapp.sp.history.RecordException;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.chart.BatteryChargePlotSource;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.view.process.TopAppMiniView;
import nextapp.sp.ui.widget.DefaultPlotStyle;

public class HistoryOverviewCard extends CardView {

    /**
     * Holds the firstEntryTime of the last loaded series; updateViews treats 0 as no history at
     * all.
     */
    private long latestDataTime;
    private BatteryChargePlotSource batteryChartData;
    private PercentDataSource processorChartData;
    private final ColumnPlot batteryChart;
    private final ColumnPlot processorChart;
    private final TopAppMiniView[] topAppViews = new TopAppMiniView[3];
    private final View topAppsRow;
    private final TextView limitedDataLabel;
    /**
     * Read once in the constructor, so a mode change in the settings only affects a newly built
     * card.
     */
    private final AppPreferences.HistoryOverviewMode dataMode;
    /**
     * When this is false, the top-apps row starts hidden and process usage is never queried, even
     * in PROCESS mode.
     */
    private final boolean processDataEnabled;
    private PackageRegistry summary;
    /**
     * Only one of the two lists is queried per load, chosen by dataMode. The other keeps whatever
     * it held before and stays null if it was never loaded.
     */
    private Set<PowerConsumption> powerList;
    private Set<ProcessConsumption> processList;
    private final Handler handler;
    /**
     * Starts at construction time, so refresh does nothing during the card's first minute; the
     * first load comes from loadSummary.
     */
    private long lastRefreshTime = System.currentTimeMillis();
    private final Resources resources = getResources();

    public HistoryOverviewCard(Context context) {
        this(context, null);
    }

    public HistoryOverviewCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.cardStyle);

        int chartHeight;
        AppPreferences settings = AppPreferences.from(context);
        dataMode = settings.getHistoryOverviewMode();
        processDataEnabled = License.getFeatureLevel(context, License.ProcessDataScope.APP_PROCESS_DATA).available;
        boolean overallDataEnabled = License.getFeatureLevel(context, License.ProcessDataScope.OVERALL_DATA).available;

        handler = new Handler();

        View.inflate(getContext(), R.layout.layout_history_overview_card, this);
        setClipToPadding(false);

        // 75 dp is converted to pixels for this display, and both charts share that height.
        chartHeight = LayoutHelper.dpToPixels(context, 75);

        batteryChart = (ColumnPlot) findViewById(R.id.battery_chart);
        batteryChart.setTitle(R.string.historychart_battery);
        batteryChart.setHeight(chartHeight);
        batteryChart.setYAxis(BatteryChargePlotSource.createLegend(context));
        batteryChart.setXAxis(DefaultPlotStyle.INSTANCE);

        processorChart = (ColumnPlot) findViewById(R.id.processor_chart);
        processorChart.setTitle(R.string.historychart_usage);
        processorChart.setHeight(chartHeight);
        processorChart.setYAxis(PercentDataSource.createPercentAxis(context, true));
        processorChart.setXAxis(DefaultPlotStyle.INSTANCE);

        topAppsRow = findViewById(R.id.top_apps_row);
        topAppViews[0] = (TopAppMiniView) findViewById(R.id.top_app_0);
        topAppViews[1] = (TopAppMiniView) findViewById(R.id.top_app_1);
        topAppViews[2] = (TopAppMiniView) findViewById(R.id.top_app_2);

        limitedDataLabel = (TextView) findViewById(R.id.limited_data);

        // Hidden up front; updateViews can still make the row visible when power data is present,
        // since that branch does not check processDataEnabled.
        if (!processDataEnabled) {
            topAppsRow.setVisibility(View.GONE);
        }

        if (!overallDataEnabled) {
            View container = findViewById(R.id.processor_chart_container);

            // The container lookup is null-checked, so a layout without it only skips hiding the
            // usage chart.
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    private void loadData() {
        long now = System.currentTimeMillis();
        // The window is the last 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours.
        long start = now - 2 * 60 * 60 * 1000;

        Context context = getContext();

        HistoryStore historyStore = new HistoryStore(context);

        MeterColors meterColors = MeterColors.getInstance(context);

        // This one series feeds both the battery and the usage chart sources built below.
        HistorySeries consolidatedSeries = new HistorySeries(context, start, now, 20, 0);

        latestDataTime = consolidatedSeries.firstEntryTime;

        // Obtain process consumption data.

        if (dataMode == AppPreferences.HistoryOverviewMode.PROCESS && processDataEnabled) {
            // On a RecordException the error is logged and processList keeps its previous value,
            // so updateViews shows the last successful result again.
            try {
                processList = historyStore.getProcessUsage(start, now);
            } catch (RecordException e) {
                Log.w(AppConstants.LOG_TAG, "Error querying process consumption data.", e);
            }
        } else if (dataMode == AppPreferences.HistoryOverviewMode.POWER) {
            try {
                powerList = historyStore.getPowerConsumption(start, now, true, false);
            } catch (RecordException e) {
                Log.w(AppConstants.LOG_TAG, "Error querying process consumption data.", e);
            }
        }

        batteryChartData = new BatteryChargePlotSource(consolidatedSeries, meterColors);
        processorChartData = new PercentDataSource(consolidatedSeries, null, meterColors, true);

        // loadData runs on a TaskThread or on whatever thread calls refresh, so view updates are
        // posted to the card's Handler rather than made here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    /**
     * Runs on the Handler's thread. Process data wins over power data when both lists are
     * non-empty, and the row is hidden when neither has entries.
     */
    private void updateViews() {
        batteryChart.setData(batteryChartData);
        processorChart.setData(processorChartData);

        // Requires the licence flag as well as data, so a processList left over from an earlier
        // load is ignored when the flag is false.
        if (processDataEnabled && processList != null && processList.size() > 0) {
            topAppsRow.setVisibility(View.VISIBLE);

            // Fills at most three slots, in set order. Leftover slots are cleared (bindPowerConsumption
            // takes null, bindProcessConsumption does not) so entries of an earlier load do not remain.
            int i = 0;
            for (ProcessConsumption processConsumption : processList) {
                topAppViews[i].bindProcessConsumption(processConsumption, summary);
                i++;
                if (i >= topAppViews.length) {
                    break;
                }
            }

            for (; i < topAppViews.length; i++) {
                topAppViews[i].bindPowerConsumption((PowerConsumption) null, summary);
            }
        } else if (powerList != null && powerList.size() > 0) {
            topAppsRow.setVisibility(View.VISIBLE);

            int i = 0;
            for (PowerConsumption powerConsumption : powerList) {
                // Entries that BatteryStats.isCountable rejects are skipped without using a slot.
                // For example, with entries A (not countable), B, C and D, the slots get B, C and
                // D.
                if (!BatteryStats.isCountable(powerConsumption.name)) {
                    continue;
                }

                topAppViews[i].bindPowerConsumption(powerConsumption, summary);
                i++;
                if (i >= topAppViews.length) {
                    break;
                }
            }

            // Slots left over after the loop are cleared with null, so entries from an earlier
            // load do not linger.
            for (; i < topAppViews.length; i++) {
                topAppViews[i].bindPowerConsumption((PowerConsumption) null, summary);
            }
        } else {
            topAppsRow.setVisibility(View.GONE);
        }

        // A first-entry time of 0 means the series had no entries in the window.
        if (latestDataTime == 0) {
            limitedDataLabel.setText(R.string.history_data_none);
            limitedDataLabel.setVisibility(View.VISIBLE);
        } else if (System.currentTimeMillis() - latestDataTime < 2 * 60 * 60 * 1000) {
            limitedDataLabel.setText(R.string.history_data_limited);
            limitedDataLabel.setVisibility(View.VISIBLE);
        } else {
            limitedDataLabel.setText(null);
            limitedDataLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Throttles loads to one per 60,000 ms. Called every 6 s by the fragment's ViewRefresher, it
     * loads on roughly every tenth or eleventh call. loadData then runs on the calling thread,
     * which does the database queries itself.
     */
    public void refresh() {
        long now = System.currentTimeMillis();

        if (lastRefreshTime < now - 60 * 1000) {
            lastRefreshTime = now;
            loadData();
        }
    }

    /**
     * summary is stored before the load starts because updateViews passes it to the top-app views.
     * The load runs on a new TaskThread labelled as a database operation.
     */
    public void loadSummary(PackageRegistry summary) {
        this.summary = summary;
        new TaskThread(HistoryOverviewCard.class, resources.getString(R.string.task_description_database_operation), new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }).start();
    }
}
