/*
 * Keeps a started service alive that feeds device state into a MonitorRecorder. onCreate registers
 * receivers for package, screen, battery and alarm broadcasts plus a telephony signal listener,
 * and most of them hand their work to a private HandlerThread so recording runs off the main
 * thread. The static methods let other code start, stop or reconfigure the service under the class
 * lock, and the static flags mirror whether an instance exists and whether monitoring was enabled
 * when it was created. onDestroy tears this down, flushes held records before returning, and
 * screen state selects the interval of the periodic refresh alarm.
 */
package nextapp.sp.monitor;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.hardware.Battery;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.hardware.SignalStrengths;
import nextapp.sp.history.ForegroundTracker;
import nextapp.sp.history.MonitorRecorder;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.util.DeviceFeatures;
import nextapp.sp.util.IntentFilters;

/**
 * Background service that routes battery, screen, signal strength, package and alarm events
 * into the monitor recorder.
 */
public class MonitorService extends Service {
    /**
     * Set true in onCreate and false in onDestroy, so it reflects whether an instance currently
     * exists; it is read without the class lock.
     */
    private static boolean running = false;
    private static boolean enabled = false;
    /**
     * Snapshot of the enabled preference taken in onCreate; isUnchanged compares the current
     * preference against it to decide whether a restart is needed.
     */
    private static boolean enabledAtStart = false;
    private static long startTime;

    public static long getStartTime() {
        // Reports 0 once the service has stopped, because startTime itself is not cleared in
        // onDestroy and would otherwise be stale.
        return running ? startTime : 0;
    }

    /**
     * Called after a preference change. It pushes the throttle to MonitorRecorder, then either
     * starts the service (stopping it first when a restart is needed) or stops it, showing a toast
     * when state alerts are enabled.
     */
    public static void applyConfiguration(Context context) {
        synchronized (MonitorService.class) {

            AppPreferences settings = AppPreferences.from(context);

            // Update the relay throttle
            MonitorRecorder.setThrottle(settings.getAnalysisNotificationThreshold());

            // Now make any changes necessary to the monitor configuration as
            // a result of a preference change.

            if (settings.isMonitorEnabled()) {
                boolean forceRestart = false;
                // Inside this branch the monitor is enabled, so a change means the current
                // instance was created while disabled and therefore has no MonitorRecorder;
                // stopping and starting again builds a fresh one.
                if (!isUnchanged(settings)) {
                    // Only an instance that was actually running counts as a restart; if none was
                    // running the stop does nothing visible and the toast below reports a plain
                    // start.
                    forceRestart = running;
                    Log.d(AppConstants.LOG_TAG, "Request stop: configuration change.  Restart=" + forceRestart);

                    // If restart is true, this means that we were already running and
                    // the configuration has changed. This necessitates a complete
                    // shutdown and restart.
                    stopMonitor(context);
                }
                if (settings.isMonitorStateAlert()) {
                    Toast toast;
                    if (forceRestart) {
                        toast = Toast.makeText(context,
                                context.getResources().getString(R.string.monitor_toast_restart_config),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (!running) {

                        toast = Toast.makeText(context,
                                context.getResources().getString(R.string.monitor_toast_start),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                // Reached even when nothing changed; on a service that is already running this
                // only delivers another onStartCommand, which re-applies the foreground setting.
                startMonitor(context);
            } else {
                // The stop toast appears only when a running service is actually being stopped.
                if (running && settings.isMonitorStateAlert()) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.monitor_toast_stop),
                            Toast.LENGTH_SHORT).show();
                }
                stopMonitor(context);
            }
        }
    }

    /**
     * Takes the class lock like its caller; Java monitors are reentrant, so calling it from
     * applyConfiguration does not block.
     */
    private static boolean isUnchanged(AppPreferences settings) {
        synchronized (MonitorService.class) {
            return settings.isMonitorEnabled() == enabledAtStart;
        }
    }

    public static void startMonitor(Context context) {
        synchronized (MonitorService.class) {
            // From Android O a background app may not start a plain service, so a
            // foreground-service start is used there instead.
            if (DeviceFeatures.sdkVersion >= Build.VERSION_CODES.O) {
                startForegroundMonitor(context);
            } else {
                context.startService(new Intent(context, MonitorService.class));
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static void stopMonitor(Context context) {
        synchronized (MonitorService.class) {
            context.stopService(new Intent(context, MonitorService.class));
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Runs the work posted by the receivers and the signal listener; it is nulled in onDestroy so
     * callbacks arriving during teardown return early.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private LocalBroadcastManager localBroadcastManager;
    private AppPreferences settings;
    /**
     * Exists only when monitoring was enabled at creation; every posted task rereads it and skips
     * its recording when it is null.
     */
    private MonitorRecorder monitor;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    private TelephonyManager telephonyManager;
    /**
     * Starts false, so the first alarm uses the 5-minute interval until a screen-on broadcast
     * arrives; after onCreate it is written on the handler thread by ScreenReceiver.
     */
    private boolean screenOn;
    private final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private final ScreenReceiver screenReceiver = new ScreenReceiver();
    private final AlarmReceiver alarmReceiver = new AlarmReceiver();
    private final PackageReceiver packageReceiver = new PackageReceiver();
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(final SignalStrength signal) {
            // Copied to a local so the null check and the post use the same value even if
            // onDestroy clears the field in between.
            Handler h = handler;
            if (null == h) {
                return;
            }

            h.post(new Runnable() {

                public void run() {
                    MonitorRecorder r = monitor;
                    if (null == r) {
                        return;
                    }
                    SignalStrengths.SignalSample ss = SignalStrengths.readSignal(signal);
                    // With no network the reading is replaced by -150 so the recorder still gets a
                    // number; otherwise the sample's dBm value, such as -95, is passed through.
                    int v = ss.network == SignalStrengths.SignalNetwork.NONE ? -150 : ss.dbm;
                    r.onLoadChanged(v);
                }
            });
        }
    };

    private void scheduleAlarm() {
        // Cancelling first clears the previous schedule, so switching between screen-on and
        // screen-off leaves a single repeating alarm.
        alarmManager.cancel(alarmIntent);

        // Schedule an alarm to periodically refresh load information
        int seconds = (screenOn ? 3 : 5) * 60 * 1000;
        // The interval is in milliseconds: 3 * 60 * 1000 = 180000 with the screen on and 300000
        // with it off. The first trigger is due immediately, RTC_WAKEUP lets it wake the device,
        // and inexact repeating lets the system batch it with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), seconds, alarmIntent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void startForegroundMonitor(Context context) {
        synchronized (MonitorService.class) {
            context.startForegroundService(new Intent(context, MonitorService.class));
        }
    }

    public MonitorService() {
        super();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only ever started, never bound.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the rest of setup so isRunning and getStartTime already reflect the new
        // instance.
        running = true;
        settings = AppPreferences.from(this);
        startTime = System.currentTimeMillis();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The handler thread exists before any receiver or listener is registered, since each of
        // them posts to handler.
        handlerThread = new HandlerThread("WorkHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        enabled = settings.isMonitorEnabled();

        // StateTimer is switched on here and off at the end of onDestroy; its package list is
        // loaded once now and reloaded by PackageReceiver.
        StateTimer.setEnabled(true);
        StateTimer.loadPackages(this);

        enabledAtStart = enabled;
        if (enabled) {
            monitor = new MonitorRecorder(this);
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Signal strength callbacks start right away and reach the recorder through
            // phoneStateListener and the handler.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        // Schedule an alarm to periodically refresh load information
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(AppConstants.ACTION_MONITOR_ALARM), 0);
        // The PendingIntent above broadcasts ACTION_MONITOR_ALARM, which is exactly what
        // alarmReceiver is registered for below.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Setup receivers to route events into the monitor
        IntentFilter packageIntentFilter = IntentFilters.createIntentFilter(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: data URI, so the filter must name
        // that scheme or it would match none of them.
        packageIntentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageIntentFilter);

        registerReceiver(screenReceiver, IntentFilters.createIntentFilter(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF));
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the last known battery
        // state straight away.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(alarmReceiver, new IntentFilter(AppConstants.ACTION_MONITOR_ALARM));
        // Scheduled last, once alarmManager and alarmIntent are set and alarmReceiver is
        // registered.
        scheduleAlarm();
    }

    @Override
    public void onDestroy() {
        // handler is cleared before the thread quits, so receivers that fire during teardown see
        // null and drop their event instead of posting to a dead looper.
        HandlerThread myThread = handlerThread;

        handlerThread = null;
        handler = null;
        if (myThread != null) {
            // quit drops any tasks still queued on the thread.
            myThread.quit();
        }

        running = false;
        enabled = false;

        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // The alarm, listener and receivers are removed before the flush, so no new event reaches
        // the recorder while it is written out.
        alarmManager.cancel(alarmIntent);

        unregisterReceiver(packageReceiver);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(alarmReceiver);

        if (monitor != null) {
            // If there are any current records then flush them now
            Thread t = new Thread(new Runnable() {
                public void run() {
                    MonitorRecorder.flushRecords(MonitorService.this);
                }
            });
            t.start();
            try {
                // join blocks onDestroy until the flush thread finishes, so records are written
                // before monitor is dropped; an interrupt ends the wait early and is ignored.
                t.join();
            } catch (InterruptedException e) {
            }

            monitor = null;
        }

        StateTimer.setEnabled(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Re-evaluated on every start command, so changing this preference and then calling
        // applyConfiguration moves the running service in or out of the foreground without
        // recreating it.
        if (settings.isMonitorForeground()) {
            Intent pendingIntent = new Intent(this, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0, pendingIntent, 0);
            // From Android O a notification needs its channel, which is created here (again) on
            // each start; recreating an existing channel changes nothing.
            if (DeviceFeatures.sdkVersion >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                        "nextapp.sp.Monitor", getText(R.string.monitor_service_notification_title), NotificationManager.IMPORTANCE_LOW));
            }

            // The channel id here must match the one created above for the notification to show on
            // Android O and later.
            Notification notification = new NotificationCompat.Builder(MonitorService.this, "nextapp.sp.Monitor")
                    .setContentTitle(getText(R.string.monitor_service_notification_title))
                    .setContentText(getText(R.string.monitor_service_notification_message))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(pi)
                    .build();

            startForeground(1001, notification);
        } else {
            // Passing true drops foreground status and also removes the notification posted by an
            // earlier startForeground.
            stopForeground(true);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the main thread and only hands the periodic refresh to the handler thread, where the
     * recorder's scheduleRecord is called.
     */
    public class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Handler h = handler;
            if (null == h) {
                return;
            }
            h.post(new Runnable() {
                public void run() {
                    MonitorRecorder r = monitor;
                    if (null != r) {
                        r.scheduleRecord();
                    }
                }
            });
        }

    }

    public class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final Handler h = handler;
            if (null == h) {
                return;
            }
            h.post(new Runnable() {
                public void run() {
                    // Battery status is updated even when no recorder exists, so
                    // ACTION_BATTERY_UPDATE listeners read fresh values.
                    BatteryStatus.updateFromIntent(intent);
                    MonitorRecorder r = MonitorService.this.monitor;
                    if (r != null) {
                        // Handle level change
                        int filtered = Battery.filterLevel(BatteryStatus.batteryLevel);
                        // A negative filtered level is skipped, so the recorder only receives
                        // levels that Battery.filterLevel accepts.
                        if (filtered >= 0) {
                            r.onRateChanged(filtered, BatteryStatus.plugged);
                        }
                    }
                    // UI listeners are told about battery changes only while the screen is on.
                    if (screenOn) {
                        localBroadcastManager.sendBroadcast(new Intent(AppConstants.ACTION_BATTERY_UPDATE));
                    }
                }
            });
        }
    }

    public class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs directly on the main thread, reloading the package list for every added or
            // removed package.
            StateTimer.loadPackages(context);
        }
    }

    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final Handler h = handler;
            if (null == h) {
                return;
            }
            h.post(new Runnable() {
                public void run() {
                    // Both actions are tested because the branches differ: anything that is not
                    // SCREEN_ON ends the current foreground record, but only an explicit
                    // SCREEN_OFF is rebroadcast.
                    boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                    boolean off = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());

                    if (!on) {
                        // State 3 with no package marks the screen as off for StateTimer and
                        // ForegroundTracker; AccessibilityMonitorService makes the same calls with
                        // 1 for activities and 2 otherwise.
                        StateTimer.broadcastWatchState(MonitorService.this, null, 3);
                        ForegroundTracker.startRecord(null, 3);
                    }

                    MonitorRecorder r = monitor;
                    if (r != null) {
                        r.setScreenOn(on);
                    }

                    if (on) {
                        localBroadcastManager.sendBroadcast(new Intent(AppConstants.ACTION_SCREEN_ON));
                    } else if (off) {
                        localBroadcastManager.sendBroadcast(new Intent(AppConstants.ACTION_SCREEN_OFF));
                    }

                    // The alarm is rescheduled only when the screen state flips, so off to on
                    // moves the interval from 5 to 3 minutes while repeated broadcasts of the same
                    // state leave it alone.
                    if (screenOn != on) {
                        screenOn = on;
                        scheduleAlarm();
                    }
                }
            });
        }
    }
}
