package nextapp.sp.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.history.HistorySeries;

/**
 * A widget that plots the last two hours from WidgetDataCache's history. With history monitoring
 * off, the placeholder is shown instead.
 */
public abstract class HistoryPlotWidget extends BaseWidget {

    private static final Map<Class<?>, HistorySeries> LAST_MONITOR = new HashMap<>();

    /**
     * A refresh that is not forced does nothing until the cached history has been reloaded.
     */
    protected static void refresh(Context context, boolean forced, HistoryPlotWidget widget) {
        if (!forced && LAST_MONITOR.get(widget.getClass()) == WidgetDataCache.getMonitor()) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        widget.onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, widget.getClass())));
    }

    /**
     * The plot of the history, which is null while the cache has none.
     */
    protected abstract View createPlot(Context context, HistorySeries monitor);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        HistorySeries monitor = WidgetDataCache.getMonitor();
        LAST_MONITOR.put(getClass(), monitor);
        boolean monitorEnabled = AppPreferences.from(context).isMonitorEnabled();
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_plot);
            WidgetBackground.applyBackground(context, remoteViews);
            remoteViews.setImageViewBitmap(R.id.widget_plot, monitorEnabled
                    ? renderView(context, appWidgetManager, appWidgetId, createPlot(context, monitor))
                    : renderPlaceholder(context, appWidgetManager, appWidgetId));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
