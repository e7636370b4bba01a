/*
 * Drives periodic and on-demand widget refreshes for the process. The constructor registers local
 * broadcast receivers for refresh requests, battery updates, pause and resume, and monitor service
 * start and stop. It also registers a system receiver for the alarm broadcast, sends a delayed
 * first refresh, and schedules the alarm. Periodic refreshes come from a 4-minute inexact alarm,
 * or, in high-performance mode, from a polling thread that posts a refresh every 30 s. The two
 * sources are mutually exclusive through alarmActive and highPerfActive under this object's lock.
 * Monitor-based widgets are updated only after WidgetDataCache is fresh, and the cache reload runs
 * on a background thread.
 */
package nextapp.sp.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.history.MonitorRecorder;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.ui.widget.battery.BatteryWidget;
import nextapp.sp.ui.widget.batteryhistory.BatteryHistoryWidget;
import nextapp.sp.ui.widget.consumption.ConsumptionWidget;
import nextapp.sp.ui.widget.storage.StorageWidget;
import nextapp.sp.ui.widget.usagehistory.UsageHistoryWidget;
import nextapp.sp.util.IntentFilters;

/**
 * Coordinates the overall widget update process.
 */
public class WidgetManager {

    private static long lastCheckTime;

    private static boolean highPerfEnabled;

    /**
     * Re-reads the high-performance preference only when AppPreferences.getStartTime() differs
     * from the value seen last time; otherwise the static cached flag is used.
     */
    private static void refreshSettings(Context context) {
        if(AppPreferences.getStartTime() != lastCheckTime) {
            lastCheckTime = AppPreferences.getStartTime();
            highPerfEnabled = AppPreferences.from(context).isWidgetHighPerformance();
        }
    }

    /**
     * A refresh request forces every widget to update, unlike the periodic path, which passes
     * false.
     */
    private final BroadcastReceiver widgetUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            refreshAll();
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            BatteryWidget.refresh(context, false);
        }
    };

    /**
     * The resume action schedules the alarm; pause, the only other action in its filter, cancels
     * it.
     */
    private final BroadcastReceiver monitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(AppConstants.ACTION_WIDGET_UPDATES_RESUME.equals(intent.getAction())) {
                scheduleAlarm();
            } else {
                cancelAlarm();
            }
        }
    };

    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPeriodic();
        }
    };

    /**
     * The service-started action enters high-performance mode; the service-stopped action leaves
     * it.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(AppConstants.ACTION_MONITOR_SERVICE_STARTED.equals(intent.getAction())) {
                startHighPerfMode();
            } else {
                stopHighPerfMode();
            }
        }
    };

    private final AlarmManager alarmManager;

    private final PendingIntent alarmIntent;

    private final Context context;

    private final Handler handler;

    private boolean started = false;

    private boolean highPerfActive = false;

    private PollingTask pollingTask;

    public WidgetManager(Context context) {
        this.context = context;
        // Binds to the constructing thread's looper. Since BaseWidget creates this manager in a
        // receiver's onReceive, work posted here runs on the main thread.
        handler = new Handler();
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(AppConstants.ACTION_WIDGET_ALARM), 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final android.support.v4.content.LocalBroadcastManager lbManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
        lbManager.registerReceiver(widgetUpdateReceiver, new IntentFilter(AppConstants.ACTION_WIDGET_REFRESH));
        lbManager.registerReceiver(monitorReceiver, IntentFilters.createIntentFilter(AppConstants.ACTION_WIDGET_UPDATES_RESUME,
                AppConstants.ACTION_WIDGET_UPDATES_PAUSE));
        lbManager.registerReceiver(batteryReceiver, new IntentFilter(AppConstants.ACTION_BATTERY_UPDATE));
        lbManager.registerReceiver(serviceReceiver, IntentFilters.createIntentFilter(AppConstants.ACTION_MONITOR_SERVICE_STARTED,
                AppConstants.ACTION_MONITOR_SERVICE_STOPPED));
        // Registered on the real Context rather than locally, because the alarm's PendingIntent is
        // delivered as a system broadcast.
        context.registerReceiver(timeTickReceiver, new IntentFilter(AppConstants.ACTION_WIDGET_ALARM));

        // Waits 2.5 s off the main thread, then requests a forced refresh of every widget through
        // the local broadcast.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                    lbManager.sendBroadcast(new Intent(AppConstants.ACTION_WIDGET_REFRESH));
                } catch(InterruptedException e) {
                    // Ignored
                }
            }
        });
        t.start();
        scheduleAlarm();
    }

    /**
     * When the history cache is stale, it reloads off the main thread and then posts the widget
     * updates back to the handler. Otherwise it updates right away on the calling thread.
     */
    private void refreshWidgets(final boolean refreshForced) {
        if(WidgetDataCache.isStale(context)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    WidgetDataCache.refreshMonitor(context);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateWidgets(refreshForced);
                        }
                    });
                }
            });

            t.start();
        } else {
            updateWidgets(refreshForced);
        }
    }

    private boolean isAlarmNeeded() {
        // The alarm is not needed when high-performance mode is enabled and
        // the accessibility monitor service is running (polling does the work).
        refreshSettings(context);
        return !highPerfEnabled || !AccessibilityMonitorService.isRunning();
    }

    /**
     * Returns without effect when there are no widgets, when polling covers refreshes, when the
     * screen is off, or when the alarm is already set. Otherwise it refreshes immediately and
     * starts an RTC alarm, which does not wake the device, repeating inexactly every 240000 ms.
     */
    private void scheduleAlarm() {
        synchronized(this) {
            if(!WidgetRegistry.hasWidgets(context)) {
                return;
            }

            // Don't schedule an alarm in a mode where it won't be needed.
            if(!isAlarmNeeded()) {
                return;
            }

            if(!MonitorRecorder.isScreenOn()) {
                return;
            }

            if(alarmActive) {
                return;
            }

            refreshPeriodic();
            alarmActive = true;
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 4 * 60 * 1000, alarmIntent);
        }
    }

    private void updateWidgets(boolean forced) {
        ConsumptionWidget.refresh(context, forced);
        BatteryHistoryWidget.refresh(context, forced);
        UsageHistoryWidget.refresh(context, forced);
    }

    /**
     * True between a successful scheduleAlarm and cancelAlarm; it keeps the alarm from being
     * registered twice.
     */
    private boolean alarmActive = false;

    private void cancelAlarm() {
        synchronized(this) {
            if(!alarmActive) {
                return;
            }
            alarmActive = false;
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Background loop for high-performance mode. Each pass posts refreshPeriodic to the
     * main-thread handler and then sleeps 30 s. The loop keeps going while running is false, and
     * stopHighPerfMode sets running to true to end it after the current sleep.
     */
    private class PollingTask implements Runnable {
        private boolean running = false;

        @Override
        public void run() {
            while(!running) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPeriodic();
                    }
                });
                try {
                    Thread.sleep(30000);
                } catch(InterruptedException e) {
                    // Ignore.
                }
            }
            running = true;
        }
    }

    /**
     * High-performance mode starts only if the preference is on and the accessibility monitor
     * service is running. It then cancels the alarm before starting the polling thread, so only
     * one refresh source is active.
     */
    private void startHighPerfMode() {
        synchronized(this) {
            if(highPerfActive) {
                return;
            }

            refreshSettings(context);
            if(!highPerfEnabled) {
                Log.w(AppConstants.LOG_TAG, "WidgetManager: high-performance mode disabled: setting not enabled.");
                return;
            }

            if(!AccessibilityMonitorService.isRunning()) {
                Log.w(AppConstants.LOG_TAG, "WidgetManager: high-performance mode disabled: accessibility monitor service not available.");
                return;
            }

            cancelAlarm();
            highPerfActive = true;

            pollingTask = new PollingTask();
            Thread t = new Thread(pollingTask);
            t.start();
        }
    }

    private synchronized void stopHighPerfMode() {
        if(!highPerfActive) {
            return;
        }
        highPerfActive = false;
        if(pollingTask != null) {
            pollingTask.running = true;
            pollingTask = null;
        }
        // The alarm that startHighPerfMode cancelled takes over periodic refresh again.
        scheduleAlarm();
    }

    /**
     * Unforced refresh of every widget type; the battery and storage widgets do not depend on the
     * history cache, so they update directly.
     */
    private void refreshPeriodic() {
        BatteryWidget.refresh(context, false);
        StorageWidget.refresh(context, false);
        refreshWidgets(false);
    }

    /**
     * Same sequence as refreshPeriodic, with forced set to true for every widget type.
     */
    private void refreshAll() {
        BatteryWidget.refresh(context, true);
        StorageWidget.refresh(context, true);
        refreshWidgets(true);
    }
}
