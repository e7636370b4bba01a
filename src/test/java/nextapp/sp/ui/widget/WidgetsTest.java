/*
 * Exercises the home-screen widgets through Robolectric's ShadowAppWidgetManager: createWidget
 * makes a widget for a provider class and layout, and getViewFor returns the views that provider
 * last pushed, which text() and plot() read. Battery state comes from sticky
 * ACTION_BATTERY_CHANGED broadcasts, and the monitor preference turns history collection on or
 * off. Tests cover the battery meter's value and its charging title, the storage widget's
 * configure activity and its used-of-total text built from registered StatFs figures, the history
 * plots against their placeholder card, and a configure activity that refuses while no licence is
 * held.
 */
package nextapp.sp.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.storage.StorageRoots;
import nextapp.sp.ui.widget.battery.BatteryWidget;
import nextapp.sp.ui.widget.batteryhistory.BatteryHistoryWidget;
import nextapp.sp.ui.widget.consumption.ConsumptionWidget;
import nextapp.sp.ui.widget.storage.StorageWidget;
import nextapp.sp.ui.widget.storage.StorageWidgetConfigureActivity;
import nextapp.sp.ui.widget.usagehistory.UsageHistoryWidget;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Scale is fixed at 100, so level is the percentage shown; plugged 0 means running on battery,
     * and a sticky broadcast stays readable to later registrations.
     */
    private void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private void monitor(boolean enabled) {
        // commit() writes at once, so the widget code that runs next sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppPreferences.KEY_MONITOR, enabled).commit();
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Assumes the plot view holds a BitmapDrawable; any other drawable fails the cast.
     */
    private Bitmap plot(int widgetId) {
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_plot)).getDrawable()).getBitmap();
    }

    @Test
    public void batteryWidgetRendersAndRefreshesThroughWidgetManager() {
        // The broadcast is sent before the widget is made, so its first render reads 40%.
        battery(40, 0);
        int id = widgets.createWidget(BatteryWidget.class, R.layout.widget_meter);
        assertEquals("40%", text(id, R.id.widget_value));
        assertEquals(app.getString(R.string.aw_battery_name), text(id, R.id.widget_title));

        // Android delivers the update broadcast, which starts the WidgetManager; its forced refresh
        // then follows the battery.
        new BatteryWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        // The new battery state is only shown after the refresh broadcast below, and the looper
        // must be idled for the posted update to run.
        battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppConstants.ACTION_WIDGET_REFRESH));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80%", text(id, R.id.widget_value));
        // Plugged into AC, the title switches from the widget's name to the charging text.
        assertEquals(app.getString(R.string.aw_battery_charging), text(id, R.id.widget_title));
    }

    @Test
    public void storageWidgetConfiguresAndShowsUse() {
        String path = StorageRoots.getInstance(app).getPrimaryRoot().getPath();
        // With ShadowStatFs's 4096-byte blocks, 1000 blocks give 4,096,000 bytes, about 3.9 MiB,
        // and 750 used blocks give 3,072,000 bytes, about 2.9 MiB, which is the text checked at
        // the end.
        ShadowStatFs.registerStats(path, 1000, 250, 250);
        int id = widgets.createWidget(StorageWidget.class, R.layout.widget_meter);

        Activity activity = Robolectric.buildActivity(StorageWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        RadioGroup roots = activity.findViewById(R.id.storage_roots);
        // The configure screen lists at least one storage root and has one selected already.
        assertTrue(roots.getChildCount() > 0 && roots.getCheckedRadioButtonId() != View.NO_ID);
        // Confirming finishes the activity with RESULT_OK and returns the same widget id, as the
        // widget host expects from a configure activity.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        assertEquals("2.9M of 3.9M used", text(id, R.id.widget_value));
    }

    @Test
    public void historyWidgetsPlotOrShowPlaceholder() {
        monitor(false);
        // With monitoring off the history widget has no data and draws its placeholder card.
        int id = widgets.createWidget(BatteryHistoryWidget.class, R.layout.widget_plot);
        // The placeholder is a card drawn with its background; the plots have none.
        assertTrue(shadowOf(plot(id)).getDescription().contains("background:"));

        monitor(true);
        // The cache must be refreshed after monitoring is switched on, and the widget is then
        // refreshed with force true so it redraws.
        WidgetDataCache.refreshMonitor(app);
        BatteryHistoryWidget.refresh(app, true);
        assertFalse(shadowOf(plot(id)).getDescription().contains("background:"));
        for (Class<? extends AppWidgetProvider> provider : Arrays.asList(ConsumptionWidget.class, UsageHistoryWidget.class)) {
            int plotId = widgets.createWidget(provider, R.layout.widget_plot);
            // Each new plot widget's bitmap is 160 pixels wide and drawn as a plot, not the
            // placeholder.
            assertEquals(160, plot(plotId).getWidth());
            assertFalse(shadowOf(plot(plotId)).getDescription().contains("background:"));
        }
    }

    @Test
    public void plusWidgetStaysBehindLicence() {
        Activity activity = Robolectric.buildActivity(HistoryWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        // Without a licence, the button opens a dialog instead of finishing.
        activity.findViewById(R.id.fab).performClick();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.aw_plus_required_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining in the dialog finishes the activity with RESULT_CANCELED, so no widget is
        // added.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
