/*
 * Compact panel showing a battery meter, the current charge or discharge rate and the estimated
 * time to full or empty. setData stores the analyzer and starts a background TaskThread that runs
 * refresh. refresh picks a 20 minute window when plugged in and a 60 minute window otherwise, then
 * posts the result to the handler. updateState then writes the labels on the handler's thread.
 * Nothing is filled in until setData is called.
 */
package nextapp.sp.ui.analysis;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.history.UsageAnalyzer;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.actions.DurationFormatter;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.view.process.BatteryMeter;

public class ChargeStateView extends FrameLayout {

    private final BatteryMeter batteryMeter;
    private final TextView batteryRateLabel;
    private final TextView batteryRate;
    private final TextView remainTime;
    private final TextView remainTimeLabel;
    private final Handler handler = new Handler();
    /**
     * Set by setData; refresh does nothing while it is null.
     */
    private UsageAnalyzer data;

    public ChargeStateView(Context context) {
        this(context, null);
    }

    public ChargeStateView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_analysis_charge_state, this);

        // Eight density-independent pixels converted to pixels, so the meter is 48dp across with a
        // 4dp ring.
        int d8 = LayoutHelper.dpToPixels(context, 8);

        batteryMeter = (BatteryMeter) findViewById(R.id.battery_meter);
        batteryMeter.setSize(d8 * 6);
        batteryMeter.setThickness(d8 / 2);
        batteryMeter.setInsideTextSize(12f);
        batteryMeter.refresh();

        batteryRateLabel = (TextView) findViewById(R.id.battery_rate_label);
        batteryRate = (TextView) findViewById(R.id.battery_rate);
        remainTime = (TextView) findViewById(R.id.remain_time);
        remainTimeLabel = (TextView) findViewById(R.id.remain_time_label);

    }

    /**
     * Runs on the worker thread. It reads the plug state once so that the same value chooses both
     * the window and the labels, then hands both to the UI through the handler.
     */
    private void refresh() {
        if (data == null)
            return;
        final boolean plugged = BatteryStatus.plugged;
        final UsageAnalyzer.Result result;
        if (plugged)
            result = data.getStats(20);
        else
            result = data.getStats(60);
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateState(plugged, result);
            }
        });
    }

    private void updateState(boolean charging, UsageAnalyzer.Result result) {
        UsageAnalyzer.Totals totals;
        // With no stats, show the rate label for the current mode and dashes for both values.
        if (result == null) {
            batteryRateLabel.setText(charging ? R.string.analysis_battery_charge_rate
                    : R.string.analysis_battery_discharge_rate);
            remainTime.setText("--");
            batteryRate.setText("--");
            return;
        }

        if (charging)
            totals = result.active;
        else
            totals = result.idle;
        // At 100% while charging, any rate above -0.1 counts as full, so a flat or slightly rising
        // rate shows the full state instead of a number.
        if (charging && BatteryStatus.batteryLevel == 100 && totals.getRate() > -0.1f) {
            batteryRateLabel.setText(R.string.analysis_battery_charge_state);
            batteryRate.setText(R.string.analysis_battery_charge_state_full);
        } else {
            batteryRateLabel.setText(charging ? R.string.analysis_battery_charge_rate
                    : R.string.analysis_battery_discharge_rate);
            String strRate = ((totals.getRate() > 0) ? "+" : "");
            String strUnit = "/hr";
            // The rate is divided by ten and rounded, so 153 becomes 15 with a per-hour unit; a
            // plus sign is added only for positive rates.
            batteryRate.setText(TextSpans.formatPercent(Math.round(totals.getRate() / 10), strRate, strUnit));
        }

        // getPeak() is shown as the remaining duration; zero or a negative value shows dashes
        // instead.
        int time = totals.getPeak();
        remainTimeLabel.setText(charging ? R.string.analysis_remaining_full
                : R.string.analysis_remaining_empty);
        remainTime.setText(time > 0 ? DurationFormatter.formatDuration(time)
                : "--");
    }

    public void setData(UsageAnalyzer data) {
        this.data = data;
        new TaskThread(ChargeStateView.class, getResources().getString(R.string.task_description_database_operation), new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }).start();
    }
}
