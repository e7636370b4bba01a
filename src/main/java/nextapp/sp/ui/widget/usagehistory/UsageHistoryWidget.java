/*
 * Usage history widget: stacks a processor usage column plot above a row of time labels in a
 * vertical layout, which HistoryPlotWidget renders as the widget image.
 */
package nextapp.sp.ui.widget.usagehistory;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import nextapp.sp.R;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.widget.DefaultPlotStyle;
import nextapp.sp.ui.widget.HistoryPlotWidget;
import nextapp.sp.ui.widget.WidgetRegistry;

/**
 * Plots the processor usage of the last two hours, over labels of the time before now.
 */
public class UsageHistoryWidget extends HistoryPlotWidget {

    static {
        WidgetRegistry.register(UsageHistoryWidget.class, 1);
    }

    public static void refresh(Context context, boolean forced) {
        // The instance is only the class key and onUpdate target for HistoryPlotWidget.refresh.
        refresh(context, forced, new UsageHistoryWidget());
    }

    @Override
    protected View createPlot(Context context, HistorySeries monitor) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ColumnPlot plot = new ColumnPlot(context);
        plot.setTitle(R.string.historychart_usage);
        plot.setXAxis(DefaultPlotStyle.INSTANCE);
        plot.setYAxis(PercentDataSource.createPercentAxis(context, true));
        if (monitor != null) {
            // With no cached history the plot keeps its axes but has no data.
            plot.setData(new PercentDataSource(monitor, null, MeterColors.getInstance(context), true));
        }
        // Zero height with weight 1 gives the plot all the height left after the label row.
        plot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(plot);
        // The label view measures its own height from its font spacing, so it takes only one text
        // line below the plot.
        layout.addView(new TwoHourXAxisLabelView(context), LayoutHelper.createLinearLayoutParams(true, false));
        return layout;
    }
}
