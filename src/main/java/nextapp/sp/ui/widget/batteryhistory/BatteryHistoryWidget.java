/*
 * Battery history widget: supplies HistoryPlotWidget with a column plot of the battery charge
 * series, with a title, a time axis and a charge legend.
 */
package nextapp.sp.ui.widget.batteryhistory;

import android.content.Context;
import android.view.View;

import nextapp.sp.R;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.chart.BatteryChargePlotSource;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.widget.DefaultPlotStyle;
import nextapp.sp.ui.widget.HistoryPlotWidget;
import nextapp.sp.ui.widget.WidgetRegistry;

/**
 * Plots the battery level of the last two hours.
 */
public class BatteryHistoryWidget extends HistoryPlotWidget {

    static {
        WidgetRegistry.register(BatteryHistoryWidget.class, 1);
    }

    public static void refresh(Context context, boolean forced) {
        // The new instance serves only as the class key for the unchanged-history check and as the
        // target of onUpdate.
        refresh(context, forced, new BatteryHistoryWidget());
    }

    @Override
    protected View createPlot(Context context, HistorySeries monitor) {
        ColumnPlot plot = new ColumnPlot(context);
        plot.setTitle(R.string.historychart_battery);
        plot.setXAxis(DefaultPlotStyle.INSTANCE);
        plot.setYAxis(BatteryChargePlotSource.createLegend(context));
        // With no cached history the plot is returned with its axes but no data.
        if (monitor != null) {
            plot.setData(new BatteryChargePlotSource(monitor, MeterColors.getInstance(context)));
        }
        return plot;
    }
}
