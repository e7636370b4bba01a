package nextapp.sp.ui.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Base widget provider that clears the WidgetRegistry cache whenever
 * widgets are added or removed.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Clearing the cache makes the next registry query recount widgets from the system.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        WidgetRegistry.clearCache();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetRegistry.clearCache();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WidgetRegistry.clearCache();
    }
}
