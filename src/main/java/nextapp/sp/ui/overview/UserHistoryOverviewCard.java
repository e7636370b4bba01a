/*
 * Summarizes the last 24 hours of foreground use in two pies: active display time against baseline
 * time, and the top three apps plus an other-apps slice with a legend. Whether the monitor service
 * is running is checked once in the constructor; without it, an inactive layout with settings
 * buttons and a show/hide message toggle is inflated instead, and every public method returns at
 * once. loadUsage builds the summary on a TaskThread and posts it, unless setSweepAnimation has
 * set animating. In that case the summary is parked in pendingSummary until showPendingSummary
 * applies it, and the sweep's falling half settles onto it.
 */
package nextapp.sp.ui.overview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.ApplicationException;
import nextapp.sp.R;
import nextapp.sp.history.PeriodSummary;
import nextapp.sp.history.ProcessId;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.pref.ForegroundUsageDialog;
import nextapp.sp.ui.view.meter.Legend;
import nextapp.sp.ui.view.meter.PieIndicator;
import nextapp.sp.util.FormatUtils;

public class UserHistoryOverviewCard extends CardView {

    private final PieIndicator displayPie;
    private final PieIndicator usagePie;
    private final Legend usageLegend;

    private final Resources resources;
    private final Handler handler;

    /**
     * animating is set by the sweep and cleared by showPendingSummary; the two flags record that a
     * pie has already received the parked summary's values during the falling half, with
     * memoryPieAnimated doing this for displayPie.
     */
    private boolean animating = false;
    private UsageSummary pendingSummary;
    private boolean memoryPieAnimated = false;
    private boolean usagePieAnimated = false;

    /**
     * Two colors for the display pie, also swapped onto the app pie when there is no data.
     */
    private final int[] lightColors;
    private final int[] pieColors;

    private PackageRegistry database;

    /**
     * Fixed for the card's lifetime, so a service started later takes effect only on a new card.
     */
    private final boolean usageAccessGranted;

    public UserHistoryOverviewCard(Context context) {
        this(context, null);
    }

    public UserHistoryOverviewCard(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.cardStyle);

        usageAccessGranted = AccessibilityMonitorService.isRunning();
        resources = getResources();

        handler = new Handler();

        lightColors = new int[] {
                resources.getColor(R.color.meter_pie_light),
                resources.getColor(R.color.meter_generic_unused)
        };

        // One color for each of up to four slices, in the same order the legend uses.
        pieColors = new int[] {
                resources.getColor(R.color.meter_pie_01),
                resources.getColor(R.color.meter_pie_03),
                resources.getColor(R.color.meter_pie_04),
                resources.getColor(R.color.meter_generic_unused)
        };

        if (usageAccessGranted) {
            inflate(getContext(), R.layout.layout_user_history_overview_card, this);

            displayPie = (PieIndicator) findViewById(R.id.display_pie);
            displayPie.setLabelText(resources.getString(R.string.user_history_stat_pie_display));
            displayPie.setPieColors(lightColors);

            usagePie = (PieIndicator) findViewById(R.id.usage_pie);
            usagePie.setLabelText(resources.getString(R.string.user_history_stat_pie_apps));
            usagePie.setPieColors(pieColors);

            usageLegend = (Legend) findViewById(R.id.usage_legend);
            usageLegend.setColors(pieColors);
        } else {
            displayPie = null;
            usagePie = null;
            usageLegend = null;

            inflate(getContext(), R.layout.layout_user_history_overview_card_inactive, this);

            final TextView hide = (TextView) findViewById(R.id.hide);
            final TextView showView = (TextView) findViewById(R.id.show);

            final View messageContainer = findViewById(R.id.message_container);

            Button settingsButton = (Button) findViewById(R.id.settings_action);
            Button rootSettingsButton = (Button) findViewById(R.id.settings_action_root);

            settingsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProcessActions.openAccessibilitySettings(getContext());
                }
            });

            AppPreferences appPreferences = AppPreferences.from(context);
            if (appPreferences.isRootEnabled()) {
                rootSettingsButton.setVisibility(VISIBLE);
                rootSettingsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ForegroundUsageDialog.show(context, new ForegroundUsageDialog.ForegroundUsageCallback() {
                            @Override
                            public void onEnabled() {
                                // Sends a local broadcast that foreground usage was enabled,
                                // tagged with the origin "overview".
                                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppConstants.ACTION_FOREGROUND_USAGE_ENABLED)
                                        .putExtra(AppConstants.EXTRA_ORIGIN, "overview"));
                            }
                        });
                    }
                });
            }

            // One listener serves both links: tapping show reveals the message and the hide link,
            // and tapping hide reverses all three.
            View.OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean show = v == showView;
                    hide.setVisibility(show ? View.VISIBLE : View.GONE);
                    showView.setVisibility(show ? View.GONE : View.VISIBLE);
                    messageContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            };

            hide.setOnClickListener(listener);
            showView.setOnClickListener(listener);
        }
    }

    private void applySummary(final UsageSummary summary) {
        // With no entries, four equal values and "--" texts draw a placeholder, the app pie takes
        // the light colors, and the legend is emptied.
        if (summary.values.length == 0) {
            float[] values = new float[]{1f, 1f, 1f, 1f};
            displayPie.setValues(values);
            displayPie.setStatusText("--");
            displayPie.setInsideText("--");

            usagePie.setValues(values);
            usagePie.setStatusText("--");
            usagePie.setPieColors(lightColors);

            usageLegend.setValues(null);
            usageLegend.setNames(null);
        } else {
            displayPie.setStatusText(summary.durationText);
            displayPie.setInsideText(summary.insideText);
            displayPie.setValues(summary.displayValues);

            usagePie.setStatusText(summary.statusText);
            usagePie.setValues(summary.values);
            // Restores the app colors that the empty branch may have swapped out.
            usagePie.setPieColors(pieColors);

            usageLegend.setValues(summary.values);
            usageLegend.setNames(summary.names);
        }
    }

    private void loadUsageSummary() {
        Context context = getContext();
        long end = System.currentTimeMillis();
        // 86,400,000 ms is 24 hours back from now.
        long begin = end - 86400000;

        final UsageSummary summary = new UsageSummary();

        PeriodSummary history;
        try {
            history = new PeriodSummary(context, begin, end);
        } catch (ApplicationException ex) {
            Log.w(AppConstants.LOG_TAG, "Failed to query foreground usage information.", ex);
            // On failure nothing is posted or parked, so the pies keep what they last showed.
            return;
        }

        int i = 0;
        float total = 0;
        float excess = 0;

        for (ProcessId entry : history.entries) {
            // The first three entries, in the order PeriodSummary gives them, become named slices,
            // with the process name used when the registry has no label; the rest is summed into
            // excess.
            if (i < 3) {
                String label = database.getAppLabel(entry.processName);
                summary.names[i] = label == null ? entry.processName : label;
                summary.values[i] = entry.weight;
                total += entry.weight;
                ++i;
            } else {
                excess += entry.weight;
            }
        }

        if (total > 0) {
            // Share of weight held by the top three, so 5, 3 and 2 against 10 more gives 0.5; it
            // stays 0 when there is no weight, and the falling sweep uses it as its stopping
            // point.
            summary.usageFraction = total / (total + excess);
        }

        // Seven entries give an other-apps slice counting 4; three or fewer add no such slice.
        int excessAppCount = history.entries.size() - 3;
        if (excessAppCount > 0) {
            summary.names[i] = resources.getString(R.string.user_history_item_other_apps, excessAppCount);
            summary.values[i] = excess;
            ++i;
        }

        // Trims the arrays to the filled slots, so exactly three entries leave no fourth slot with
        // a null name.
        if (i < 4) {
            summary.names = Arrays.copyOf(summary.names, i);
            summary.values = Arrays.copyOf(summary.values, i);
        }

        // activeTime is in milliseconds: under one second shows "<1s", otherwise whole seconds are
        // formatted.
        summary.durationText = history.activeTime < 1000 ? "<1s" : FormatUtils.formatDuration((int) (history.activeTime / 1000));
        summary.displayFraction = history.activeTime / (float) history.totalTime;

        final int percentInt = (int) (summary.displayFraction * 100);
        // Truncated, so 0.256 shows "25%" and anything under 1 percent, including 0, shows "<1%".
        summary.insideText = percentInt == 0 ? "<1%" : percentInt + "%";
        summary.displayValues = new float[]{history.activeTime, history.baselineTime};
        summary.statusText = String.valueOf(history.entries.size());

        // While a sweep is running, the summary is parked for the falling half and for
        // showPendingSummary; otherwise it is posted and pendingSummary is left as it was.
        if (animating) {
            pendingSummary = summary;
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applySummary(summary);
                }
            });
        }
    }

    /**
     * Ends animation mode and applies the parked summary on the calling thread; pendingSummary is
     * not cleared, so a later call applies it again.
     */
    public void showPendingSummary() {
        if (!usageAccessGranted) {
            return;
        }

        animating = false;
        if (pendingSummary != null) {
            applySummary(pendingSummary);
        }
    }

    public void loadUsage(PackageRegistry database) {
        if (!usageAccessGranted) {
            return;
        }

        this.database = database;
        TaskThread taskThread = new TaskThread(
                UserHistoryOverviewCard.class,
                resources.getString(R.string.task_description_database_operation),
                new Runnable() {
            @Override
            public void run() {
                loadUsageSummary();
            }
        });

        taskThread.start();
    }

    @Keep
    public void setSweepAnimation(float fraction) {
        if (!usageAccessGranted) {
            return;
        }

        animating = true;

        // In the rising half the sweep is split 50/33/17 over three slices with the rest unused,
        // so a fraction of 0.25 gives 0.25, 0.165, 0.085 and 0.5.
        if (fraction < 0.5f) {
            float sweepFraction = fraction * 2;
            float[] values = new float[]{
                    sweepFraction * 0.5f,
                    sweepFraction * 0.33f,
                    sweepFraction * 0.17f,
                    1f - sweepFraction
            };

            usagePie.setValues(values);
            displayPie.setValues(new float[]{sweepFraction, 1f - sweepFraction});
        } else {
            fraction = 1f - fraction;
            float sweepFraction = fraction * 2;
            // In the falling half the app pie shrinks until sweepFraction reaches usageFraction,
            // then receives the parked values once; usagePieAnimated is not reset in this method.
            if (pendingSummary == null || sweepFraction > pendingSummary.usageFraction) {
                float[] values = new float[] {
                        sweepFraction * 0.5f,
                        sweepFraction * 0.33f,
                        sweepFraction * 0.17f,
                        1f - sweepFraction
                };
                usagePie.setValues(values);
            } else if (!usagePieAnimated) {
                usagePie.setValues(pendingSummary.values);
                usagePieAnimated = true;
            }

            // The display pie works the same way against displayFraction, but its flag is cleared
            // whenever the sweep is above it, so each new crossing applies the parked values
            // again.
            if (pendingSummary == null || sweepFraction > pendingSummary.displayFraction) {
                float[] values = new float[]{sweepFraction, 1f - sweepFraction};
                displayPie.setValues(values);
                memoryPieAnimated = false;
            } else if (!memoryPieAnimated) {
                displayPie.setValues(pendingSummary.displayValues);
                memoryPieAnimated = true;
            }
        }
    }

    /**
     * Built on the task thread and handed over through post or pendingSummary; names and values
     * start with four slots and are trimmed to the filled count.
     */
    private class UsageSummary {
        private float displayFraction;
        private String[] names = new String[4];
        private String insideText;
        private CharSequence durationText;
        private float[] displayValues;
        private float[] values = new float[4];
        private String statusText;
        private float usageFraction = 0f;
    }
}
