/*
 * Draws a meter widget of battery level and charging state, taking both from the system's retained
 * battery broadcast via BatteryStatus. refresh and onUpdate both read the battery first. update
 * then records what it draws in two static fields, and a later non-forced refresh compares against
 * them to skip redrawing unchanged values.
 */
package nextapp.sp.ui.widget.battery;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.ui.widget.BaseWidget;
import nextapp.sp.ui.widget.WidgetBackground;
import nextapp.sp.ui.widget.WidgetRegistry;

/**
 * Shows the battery level and whether the battery is charging.
 */
public class BatteryWidget extends BaseWidget {

    static {
        // Runs when the class is first initialized, registering it with WidgetRegistry.
        WidgetRegistry.register(BatteryWidget.class, 0);
    }

    /**
     * -1 marks that nothing has been drawn yet, so the first non-forced refresh redraws unless the
     * level read is also -1.
     */
    private static int lastLevel = -1;
    private static boolean lastPlugged;

    /**
     * A refresh that is not forced does nothing while level and charging state are unchanged.
     */
    public static void refresh(Context context, boolean forced) {
        // Read first so the comparison below sees the current values.
        readBattery(context);
        if (!forced && lastLevel == BatteryStatus.batteryLevel && lastPlugged == BatteryStatus.plugged) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        update(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, BatteryWidget.class)));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        readBattery(context);
        update(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Takes the last battery broadcast, which the system keeps (sticky), into BatteryStatus.
     */
    private static void readBattery(Context context) {
        // A null receiver registers nothing and just returns the sticky ACTION_BATTERY_CHANGED
        // intent, or null if none has been sent.
        Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            BatteryStatus.updateFromIntent(intent);
        }
    }

    private static void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        lastLevel = BatteryStatus.batteryLevel;
        lastPlugged = BatteryStatus.plugged;
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_meter);
            WidgetBackground.applyBackground(context, remoteViews);
            remoteViews.setTextViewText(R.id.widget_title,
                    context.getString(lastPlugged ? R.string.aw_battery_charging : R.string.aw_battery_name));
            remoteViews.setTextViewText(R.id.widget_value, lastLevel + "%");
            // Max is 100 so the bar reads the level as a percentage; a level of 57 fills 57 of 100
            // and shows as "57%".
            remoteViews.setProgressBar(R.id.widget_meter, 100, lastLevel, false);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
