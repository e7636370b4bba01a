package nextapp.sp.ui.widget.usagehistory;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.widget.BaseWidget;
import nextapp.sp.ui.widget.DefaultPlotStyle;
import nextapp.sp.ui.widget.WidgetBackground;
import nextapp.sp.ui.widget.WidgetDataCache;
import nextapp.sp.ui.widget.WidgetRegistry;

/**
 * Plots the processor usage of the last two hours from WidgetDataCache's history, over labels of
 * the time before now. With history monitoring off, the placeholder is shown instead.
 */
public class UsageHistoryWidget extends BaseWidget {

    static {
        WidgetRegistry.register(UsageHistoryWidget.class, 1);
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
        update(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, UsageHistoryWidget.class)));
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
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                ColumnPlot plot = new ColumnPlot(context);
                plot.setTitle(R.string.historychart_usage);
                plot.setXAxis(DefaultPlotStyle.INSTANCE);
                plot.setYAxis(PercentDataSource.createPercentAxis(context, true));
                if (lastMonitor != null) {
                    plot.setData(new PercentDataSource(lastMonitor, null, MeterColors.getInstance(context), true));
                }
                plot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                layout.addView(plot);
                layout.addView(new TwoHourXAxisLabelView(context), LayoutHelper.createLinearLayoutParams(true, false));
                remoteViews.setImageViewBitmap(R.id.widget_plot, renderView(context, appWidgetManager, appWidgetId, layout));
            } else {
                remoteViews.setImageViewBitmap(R.id.widget_plot, renderPlaceholder(context, appWidgetManager, appWidgetId));
            }
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
