/*
 * Feeds the activity history tab. computeConsumption wraps the fragment's current summary in a
 * one-element list. The adapter from createAdapter keeps whatever list setData passes and creates
 * one chart view per element. Each row is an ActivityChartsView, which appends a processor usage
 * plot and a display usage plot to the charts ChartsView builds; both plots draw from the host's
 * history store. The charts read the store when they are constructed, so binding a row sets
 * nothing.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import nextapp.sp.R;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.chart.DataUsagePlotSource;
import nextapp.sp.ui.chart.MeterModel;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.util.LongRange;

/**
 * Activity history tab: the stored battery, processor and display history charted over the
 * host's range. Its one row appears once the first summary of the range is computed.
 */
public class ActivityHistoryFragment extends ConsumptionFragment<HistorySeries.HistorySummary> {

    public static ActivityHistoryFragment newInstance() {
        return new ActivityHistoryFragment();
    }

    /**
     * The range and showStats arguments are not read here; the result always has exactly one
     * element, the summary field as it stands at call time.
     */
    @Override
    List<HistorySeries.HistorySummary> computeConsumption(LongRange range, boolean showStats) {
        return Collections.singletonList(summary);
    }

    @Override
    ConsumptionAdapter<HistorySeries.HistorySummary> createAdapter() {
        return new ConsumptionAdapter<HistorySeries.HistorySummary>() {
            // Starts empty, so getItemCount returns 0 before the first setData call.
            private List<HistorySeries.HistorySummary> items = Collections.emptyList();

            // rangeLength is ignored; the whole list is replaced and every row is redrawn.
            @Override
            void setData(List<HistorySeries.HistorySummary> items, long rangeLength) {
                this.items = items;
                notifyDataSetChanged();
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ActivityChartsView view = new ActivityChartsView(parent.getContext());
                // Full width and wrapped height, so the row grows with the plots added in the
                // ActivityChartsView constructor.
                view.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                // An empty anonymous subclass, since ViewHolder is abstract and there are no
                // per-row references to keep.
                return new RecyclerView.ViewHolder(view) { };
            }

            // Nothing to bind: the charts took their data from the history store when the view was
            // created, so the position is not used.
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        };
    }

    /**
     * The battery charts of ChartsView, followed by processor usage and display-on time.
     */
    private class ActivityChartsView extends ChartsView {
        ActivityChartsView(Context context) {
            super(context);
            MeterModel model = host.getHistoryStore();

            ColumnPlot processorPlot = new ColumnPlot(activity);
            processorPlot.setTitle(R.string.historychart_usage);
            // 60 dp, converted to pixels for the screen's density; the display plot below is 48
            // dp.
            processorPlot.setHeight(LayoutHelper.dpToPixels(activity, 60));
            processorPlot.setData(new PercentDataSource(model.sample, null,
                    model.colors.processorBaseColor, model.colors.processorAppColors, false));
            processorPlot.setYAxis(PercentDataSource.createPercentAxis(activity, false));
            addPlot(processorPlot);

            ColumnPlot displayPlot = new ColumnPlot(activity);
            displayPlot.setTitle(R.string.historychart_display_usage);
            displayPlot.setHeight(LayoutHelper.dpToPixels(activity, 48));
            displayPlot.setData(new DataUsagePlotSource(model.sample, null, model.colors));
            displayPlot.setYAxis(DataUsagePlotSource.createLegend(activity));
            addPlot(displayPlot);
        }
    }
}
