/*
 * Consumption widget: supplies HistoryPlotWidget with a column plot of the battery rate series,
 * with a title, a time axis and a rate legend.
 */
package nextapp.sp.ui.widget.consumption;

import android.content.Context;
import android.view.View;

import nextapp.sp.R;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.chart.BatteryRatePlotSource;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.widget.DefaultPlotStyle;
import nextapp.sp.ui.widget.HistoryPlotWidget;
import nextapp.sp.ui.widget.WidgetRegistry;

/**
 * Plots the battery charge and drain rate of the last two hours.
 */
public class ConsumptionWidget extends HistoryPlotWidget {

    static {
        WidgetRegistry.register(ConsumptionWidget.class, 1);
    }

    public static void refresh(Context context, boolean forced) {
        // The new instance serves only as the class key for the unchanged-history check and as the
        // target of onUpdate.
        refresh(context, forced, new ConsumptionWidget());
    }

    @Override
    protected View createPlot(Context context, HistorySeries monitor) {
        ColumnPlot plot = new ColumnPlot(context);
        plot.setTitle(R.string.historychart_battery_rate);
        plot.setXAxis(DefaultPlotStyle.INSTANCE);
        plot.setYAxis(BatteryRatePlotSource.createLegend(context));
        // With no cached history the plot is returned with its axes but no data.
        if (monitor != null) {
            plot.setData(new BatteryRatePlotSource(monitor, MeterColors.getInstance(context)));
        }
        return plot;
    }
}
