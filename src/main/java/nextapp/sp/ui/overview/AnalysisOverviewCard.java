/*
 * Shows the battery charge or discharge rate, the estimated time to full or empty, and an alert
 * line about apps whose usage score reaches 100. loadAnalysis keeps the registry and runs
 * computeAnalysis on a TaskThread. computeAnalysis reads BatteryStatus, gathers UsageAnalyzer and
 * AppUsageSummary figures into fields, then posts updateViews to the handler, so the views are
 * written on the thread that built the card. refresh only redraws those fields, updateChargeState
 * reruns the analysis once a registry is known, and refreshIfStale reruns it on the calling thread
 * at most once a minute.
 */
package nextapp.sp.ui.overview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.ApplicationException;
import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.history.AppUsageSummary;
import nextapp.sp.history.UsageAnalyzer;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.ProcessLabels;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.actions.DurationFormatter;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;

public class AnalysisOverviewCard extends CardView {

    private final LinearLayout appendix;
    private final TextView batteryRateLabel;
    private final TextView batteryRate;
    private final TextView remainTime;
    private final TextView remainTimeLabel;

    private final Handler handler;
    private final Resources resources;

    private List<AppUsageSummary.AppUsage> apps;
    private boolean plugged;
    private int alertCount;
    private String topProcessLabel;
    private PackageRegistry registry;

    private UsageAnalyzer.Result result;

    /**
     * Set at construction time and never updated by loadAnalysis, so refreshIfStale does nothing
     * during the card's first minute.
     */
    private long lastUpdateTime = System.currentTimeMillis();

    public AnalysisOverviewCard(Context context) {
        this(context, null);
    }

    public AnalysisOverviewCard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.cardStyle);

        resources = getResources();
        // A Handler made without a Looper is bound to the constructing thread, so every posted
        // updateViews runs there.
        handler = new Handler();

        inflate(context, R.layout.layout_analysis_overview_card, this);

        appendix = (LinearLayout) findViewById(R.id.appendix);
        batteryRateLabel = (TextView) findViewById(R.id.battery_rate_label);
        batteryRate = (TextView) findViewById(R.id.battery_rate);
        remainTime = (TextView) findViewById(R.id.remain_time);
        remainTimeLabel = (TextView) findViewById(R.id.remain_time_label);
    }

    private void computeAnalysis() {
        Context context = getContext();

        // plugged is captured once, so updateViews later picks the totals that match the charge
        // state that chose the getStats argument, even if BatteryStatus changes in the meantime.
        plugged = BatteryStatus.plugged;
        result = new UsageAnalyzer(context, 120).getStats(plugged ? 20 : 60);

        try {
            AppUsageSummary summary = new AppUsageSummary(context, registry, 120);
            apps = summary.getApps();
            // Reset before scanning so a rerun does not add to the previous count; if
            // AppUsageSummary throws, these lines are skipped and the previous alert values
            // survive.
            topProcessLabel = null;
            alertCount = 0;

            if (apps != null && apps.size() > 0) {
                for (AppUsageSummary.AppUsage app : apps) {
                    // Only apps not limited to background use that score at least 100 count, and
                    // the label comes from the first such app in list order: three qualifying apps
                    // give the first one's label and alertCount 3.
                    if (!app.isBackgroundOnly() && app.getScore() >= 100f) {
                        if (topProcessLabel == null) {
                            topProcessLabel = ProcessLabels.getLabel(context, registry, app.key);
                        }

                        ++alertCount;
                    }
                }
            }
        } catch (ApplicationException ex) {
            Log.e(AppConstants.LOG_TAG, "Failed to preform process analysis.", ex);
        }

        // Posted even after a failure, so the battery figures still refresh while the alert keeps
        // the previous run's values.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    private void updateViews() {
        // Cleared on every update so repeated calls do not stack alert rows; the visibility line
        // at the end relies on this.
        appendix.removeAllViews();

        if (result != null) {
            UsageAnalyzer.Totals totals = plugged ? result.active : result.idle;

            // A full battery on the charger whose rate is above -0.1 shows a full state instead of
            // a near-zero rate.
            if (plugged && BatteryStatus.batteryLevel == 100 && totals.getRate() > -0.1f) {
                batteryRateLabel.setText(R.string.analysis_battery_charge_state);
                batteryRate.setText(R.string.analysis_battery_charge_state_full);
            } else {
                batteryRateLabel.setText(plugged ? R.string.analysis_battery_charge_rate : R.string.analysis_battery_discharge_rate);
                String prefix = totals.getRate() > 0 ? "+" : "";
                // The rate is divided by 10 and rounded before formatting, so 123 becomes 12 and
                // 127 becomes 13; only positive rates get the "+" prefix.
                batteryRate.setText(TextSpans.formatPercent((Math.round(totals.getRate() / 10f)), prefix, "/hr"));
            }

            int remainingMinutes = totals.getPeak();
            remainTimeLabel.setText(plugged ? R.string.analysis_remaining_full : R.string.analysis_remaining_empty);

            if (remainingMinutes > 0) {
                remainTime.setText(DurationFormatter.formatDuration(remainingMinutes));
            } else {
                remainTime.setText("--");
            }
        }

        if (alertCount > 0) {
            TextView appendixEntry = new TextView(getContext());
            Drawable alertIcon = resources.getDrawable(R.drawable.ic_warning);
            String alertDescription;

            // One and two alerts use their own strings, while three or more also pass the count of
            // other apps, so five alerts give the top label plus 4.
            switch (alertCount) {
                case 1:
                    alertDescription = resources.getString(R.string.overview_analysis_alert_process_1, topProcessLabel);
                    break;

                case 2:
                    alertDescription = resources.getString(R.string.overview_analysis_alert_process_2, topProcessLabel);
                    break;

                default:
                    alertDescription = resources.getString(R.string.overview_analysis_alert_process_3, topProcessLabel, alertCount - 1);
                    break;
            }

            appendixEntry.setText(alertDescription);
            appendixEntry.setCompoundDrawablesWithIntrinsicBounds(alertIcon, null, null, null);
            appendixEntry.setCompoundDrawablePadding(LayoutHelper.dpToPixels(getContext(), 8));
            appendix.addView(appendixEntry);
        }

        appendix.setVisibility(appendix.getChildCount() == 0 ? GONE : VISIBLE);
    }

    /**
     * Redraws the stored results without running a new analysis; before any run, result is null
     * and alertCount is 0, so only the appendix is hidden.
     */
    public void refresh() {
        updateViews();
    }

    public void loadAnalysis(PackageRegistry registry) {
        this.registry = registry;

        // Each call starts a new thread and earlier runs are not cancelled, so the fields hold
        // whichever run wrote them last.
        TaskThread taskThread = new TaskThread(
                AnalysisOverviewCard.class,
                getResources().getString(R.string.task_description_database_operation),
                new Runnable() {
                    @Override
                    public void run() {
                        computeAnalysis();
                    }
                });

        taskThread.start();
    }

    /**
     * Recomputes on a task thread for the new charge state, once loadAnalysis has given the
     * registry.
     */
    public void updateChargeState() {
        if (registry != null) {
            loadAnalysis(registry);
        }
    }

    public void refreshIfStale() {
        long now = System.currentTimeMillis();
        long threshold = now - 1000 * 60;

        if (lastUpdateTime < threshold) {
            lastUpdateTime = now;
            // Unlike loadAnalysis, this computes synchronously on the caller's thread, using
            // whatever registry loadAnalysis last stored.
            computeAnalysis();
        }
    }
}
