package nextapp.sp.ui.widget.batteryhistory;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.chart.BatteryChargePlotSource;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.widget.BaseWidget;
import nextapp.sp.ui.widget.DefaultPlotStyle;
import nextapp.sp.ui.widget.WidgetBackground;
import nextapp.sp.ui.widget.WidgetDataCache;
import nextapp.sp.ui.widget.WidgetRegistry;

/**
 * Plots the battery level of the last two hours from WidgetDataCache's history. With history
 * monitoring off, the placeholder is shown instead.
 */
public class BatteryHistoryWidget extends BaseWidget {

    static {
        WidgetRegistry.register(BatteryHistoryWidget.class, 1);
    }

    private static HistorySeries lastMonitor;

    /**
     * A refresh that is not forced does nothing until the cached history has been reloaded.
     */
    public static void refresh(Context context, boolean forced) {
        if (!forced && lastMonitor == WidgetDataCache.getMonitor()) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        update(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, BatteryHistoryWidget.class)));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetManager, appWidgetIds);
    }

    private static void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        lastMonitor = WidgetDataCache.getMonitor();
        boolean monitorEnabled = AppPreferences.from(context).isMonitorEnabled();
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_plot);
            WidgetBackground.applyBackground(context, remoteViews);
            if (monitorEnabled) {
                ColumnPlot plot = new ColumnPlot(context);
                plot.setTitle(R.string.historychart_battery);
                plot.setXAxis(DefaultPlotStyle.INSTANCE);
                plot.setYAxis(BatteryChargePlotSource.createLegend(context));
                if (lastMonitor != null) {
                    plot.setData(new BatteryChargePlotSource(lastMonitor, MeterColors.getInstance(context)));
                }
                remoteViews.setImageViewBitmap(R.id.widget_plot, renderView(context, appWidgetManager, appWidgetId, plot));
            } else {
                remoteViews.setImageViewBitmap(R.id.widget_plot, renderPlaceholder(context, appWidgetManager, appWidgetId));
            }
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
