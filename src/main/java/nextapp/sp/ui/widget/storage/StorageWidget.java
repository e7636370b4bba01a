/*
 * Draws one meter widget per placed instance, showing used and total bytes of the storage path
 * chosen for it. Each update reads filesystem stats for that widget's path and records the used
 * byte count per widget id. On a non-forced refresh it skips redrawing when the count equals the
 * previous reading. Deleting a widget drops its stored path.
 */
package nextapp.sp.ui.widget.storage;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.storage.FilesystemStats;
import nextapp.sp.ui.widget.BaseWidget;
import nextapp.sp.ui.widget.WidgetBackground;
import nextapp.sp.ui.widget.WidgetRegistry;
import nextapp.sp.util.FormatUtils;

/**
 * Shows how much of the storage volume chosen in StorageWidgetConfigureActivity is used.
 */
public class StorageWidget extends BaseWidget {

    static {
        WidgetRegistry.register(StorageWidget.class, 0);
    }

    /**
     * Last used byte count read per widget id; a missing entry means no reading yet, so that
     * widget is always drawn.
     */
    private static final Map<Integer, Long> lastUsedBytes = new HashMap<Integer, Long>();

    /**
     * A refresh that is not forced updates only widgets whose used byte count changed.
     */
    public static void refresh(Context context, boolean forced) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, StorageWidget.class))) {
            update(context, appWidgetManager, appWidgetId, forced);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            update(context, appWidgetManager, appWidgetId, true);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            StorageWidgetConfigureActivity.clearPreferences(context, appWidgetId);
        }
    }

    private static void update(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean forced) {
        String path = StorageWidgetConfigureActivity.getPath(context, appWidgetId);
        FilesystemStats stats;
        try {
            // If the stats cannot be read, the widget keeps its previous picture and its recorded
            // count is left as it was.
            stats = new FilesystemStats(path);
        } catch (IOException e) {
            Log.w(AppConstants.LOG_TAG, "Cannot read storage for widget.", e);
            return;
        }
        // put stores the new reading and returns the old one, so the map holds the latest count
        // whether or not the draw below runs.
        Long lastUsed = lastUsedBytes.put(appWidgetId, stats.usedBytes);
        if (!forced && lastUsed != null && lastUsed == stats.usedBytes) {
            return;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_meter);
        WidgetBackground.applyBackground(context, remoteViews);
        remoteViews.setTextViewText(R.id.widget_title, context.getString(R.string.aw_storage_name) + " " + path);
        remoteViews.setTextViewText(R.id.widget_value, context.getString(R.string.aw_storage_used,
                FormatUtils.formatSizeUnits(stats.usedBytes, true), FormatUtils.formatSizeUnits(stats.totalBytes, true)));
        // Multiplying before dividing keeps the percentage: 30 used of 40 total gives 3000 / 40 =
        // 75, where 30 / 40 first would give 0. A total of 0 shows an empty bar instead of
        // dividing by zero.
        remoteViews.setProgressBar(R.id.widget_meter, 100,
                stats.totalBytes == 0 ? 0 : (int) (100 * stats.usedBytes / stats.totalBytes), false);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
