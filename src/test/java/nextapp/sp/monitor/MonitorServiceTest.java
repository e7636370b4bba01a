/*
 * Follows the monitor service through its life. With the monitor preference at its default,
 * applyConfiguration starts the service, which posts a foreground notification on the
 * nextapp.sp.Monitor channel. A sticky battery broadcast then reaches the recorder and ends up as
 * a history row. Turning the preference off makes applyConfiguration stop the service. The
 * recorder's time limit is moved back first, so the battery reading is recorded at once.
 */
package nextapp.sp.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import nextapp.sp.AppPreferences;
import nextapp.sp.history.HistoryEntry;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.history.MonitorRecorder;
import nextapp.sp.history.MonitorRecorderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    @Test
    public void monitorStartsRecordsHistoryAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        MonitorRecorderTest.passTwoMinutes();

        // MainActivity applies the configuration on resume; monitoring is on by default.
        MonitorService.applyConfiguration(app);
        // Robolectric only records the start request, so the service is built from that same
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        ServiceController<MonitorService> controller =
                Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);
        assertTrue(MonitorService.isRunning());
        assertEquals("nextapp.sp.Monitor", shadowOf(controller.get()).getLastForegroundNotification().getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("nextapp.sp.Monitor"));

        // The battery receiver hands the level to the recorder, which records it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        List<HistoryEntry> rows = null;
        // Rows are written asynchronously, so each 20 ms round flushes and queries again, for at
        // most 500 rounds or about 10 seconds. The window is widened by two seconds on each side.
        for (int i = 0; i < 500 && (rows == null || rows.isEmpty()); i++) {
            Thread.sleep(20);
            MonitorRecorder.flushRecords(app);
            rows = new HistoryStore(app).getMasterEntries(start - 2000, System.currentTimeMillis() + 2000);
        }
        assertFalse(rows.isEmpty());

        // Turning monitoring off stops the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppPreferences.KEY_MONITOR, false).commit();
        MonitorService.applyConfiguration(app);
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop request is only recorded, so the controller must destroy the service before
        // isRunning turns false.
        controller.destroy();
        assertFalse(MonitorService.isRunning());
    }
}
