/*
 * Shows the user's foreground app usage over a chosen period as pie charts and a list of per-app
 * cards. onResume shows a progress bar and calls loadData, which works out a time range from
 * filterIndex on a background TaskThread, builds a PeriodSummary and a PieData, and posts
 * showChart to the handler. showChart, or showNoData when totalTime is zero, rebuilds the whole
 * CardListView, including the filter spinner and display switch from createControls, whose
 * listeners either reload data or redraw from the same summary. The shared integrated flag, read
 * by PieData, percentOf and the chart card, decides whether baseline time is part of the chart and
 * the percentages.
 */
package nextapp.sp.ui.history2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.ApplicationException;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.PackageEntry;
import nextapp.sp.history.PeriodSummary;
import nextapp.sp.history.ProcessId;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.ad.AdManager;
import nextapp.sp.ui.ad.BaseAdCard;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.pref.ForegroundUsageDialog;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.CardListView.CardRenderer;
import nextapp.sp.ui.view.meter.PieMeter;
import nextapp.sp.util.FormatUtils;
import nextapp.sp.util.LongRange;

public class UserHistoryChartFragment extends UserHistoryPagerFragment.ScrollFragment {
    /**
     * Renders one list row: a colored legend with a percent, a title, a duration and, for package
     * rows, an icon and a click that opens that app's history for the summary's time range.
     */
    private class AppCard implements CardRenderer {
        private final long value;
        private final String label;
        private final int color;
        private final float fraction;
        private final String packageName;
        private final PeriodSummary entry;

        /**
         * Builds the aggregate row for apps beyond the top ten; with no package name and no
         * summary it gets no icon and no click handler.
         */
        private AppCard(String label, int value, float fraction, int color) {
            this.value = value;
            this.label = label;
            this.color = color;
            this.fraction = fraction;
            packageName = null;
            entry = null;
        }

        /**
         * Builds a row for one process; the third argument is stored as the legend color, and
         * showChart passes the matching slice color. value is taken from process.uid and shown as
         * milliseconds, and the percent goes through percentOf, so it follows the integrated
         * setting in force when the card is built.
         */
        private AppCard(PeriodSummary entry, ProcessId process, int index) {
            this.color = index;
            this.entry = entry;
            this.value = process.uid;
            this.fraction = percentOf(entry, value);

            // database is assigned in loadData before showChart is posted, so it is set by the
            // time rows are built; a null label falls back to the raw process name.
            String title = database.getAppLabel(process.processName);
            this.label = title == null ? process.processName : title;
            packageName = process.processName;
        }

        @Override
        public void render(CardView card) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            inflater.inflate(R.layout.layout_app_foreground, card);

            TextView legend = (TextView) card.findViewById(R.id.legend_label);
            legend.setBackgroundColor(color);
            // Below ten percent one decimal is kept, so 7.25 shows its decimal while 42.0 uses the
            // whole-percent format.
            legend.setText( fraction < 10f
                    ? TextSpans.formatPercentOneDecimalSmall(fraction)
                    : TextSpans.formatPercent(fraction)
            );

            TextView title = (TextView) card.findViewById(R.id.app_title);
            title.setText(label);

            TextView durationLabel = (TextView) card.findViewById(R.id.time);
            // value is milliseconds: 90500 becomes 90 seconds for formatDuration, and zero or a
            // negative value shows as <1s.
            durationLabel.setText(value <= 0 ? "<1s" : FormatUtils.formatDuration((int) (value / 1000)));

            if (packageName != null) {
                final ImageView icon = (ImageView) card.findViewById(R.id.app_icon);
                // Only packages the registry knows get an asynchronous icon load; any other
                // package gets the default icon at once.
                if (database.hasPackage(packageName)) {
                    IconLoader.load(activity, "app_card", new PackageEntry(packageName), new IconLoader.IconCallback() {
                        @Override
                        public void onIconLoaded(AppEntry appEntry, final Drawable d) {
                            // The drawable is set through handler, created in onCreate on the main
                            // thread, so the ImageView is touched there whatever thread the loader
                            // calls back on.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    icon.setImageDrawable(d);
                                }
                            });
                        }
                    });
                } else {
                    icon.setImageResource(R.drawable.ic_app_default);
                }
            }

            // Only rows built from a process have both, so the other-apps row is not clickable.
            if (packageName != null && entry != null) {
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLauncher.startAppActivity(activity, packageName, -1, true, AppConstants.EventType.HISTORY,
                                new LongRange(entry.start, entry.end), 0);
                    }
                });
            }
        }
    }

    /**
     * Turns a PeriodSummary into parallel value and color arrays for the app pie, keeping the
     * first ten entries, folding the rest into one other slice and, when integrated, adding a
     * baseline slice last. It reads integrated when constructed, so it has to be rebuilt whenever
     * that flag changes.
     */
    private class PieData {
        private final int topCount;

        private final float[] values;
        private final int[] colors;

        private final int otherCount;
        private final float otherFraction;
        private final int otherTime;

        private PieData(PeriodSummary data) {
            int count = data.entries.size();
            topCount = Math.min(10, count);

            // Create group for 'others' if needed
            boolean others = count > 10;
            boolean baseline = integrated && data.baselineEntry != null;

            // Size values arrays
            int actualCount = topCount + (others ? 1 : 0) + (baseline ? 1 : 0);
            values = new float[actualCount];
            colors = new int[actualCount];

            // Fill in top applications
            int i;
            for (i = 0; i < topCount; i++) {
                values[i] = data.entries.get(i).weight;
                // chartColors has ten entries and topCount is at most ten, so each top slice gets
                // its own color.
                colors[i] = chartColors[i % chartColors.length];
            }

            float otherWeight = 0;
            int otherCountTemp = 0;
            int otherTimeTemp = 0;
            if (others) {
                // i equals topCount here, so this sums the entries past the first ten; their uid
                // values are added up as time, as AppCard does for a single row.
                for (int ii = i; ii < count; ii++) {
                    ProcessId process = data.entries.get(ii);
                    otherWeight += process.weight;
                    otherTimeTemp += process.uid;

                    otherCountTemp++;
                }

                // The post-increment leaves i on the slot after others, which is where the
                // baseline slice goes.
                values[i] = otherWeight;
                colors[i++] = resources.getColor(R.color.meter_pie_medium);
                otherCount = otherCountTemp;
                // otherFraction holds the summed weight, not a percent; showChart works out the
                // other row's percent from otherTime instead.
                otherFraction = otherWeight;
                otherTime = otherTimeTemp;
            } else {
                otherCount = 0;
                otherFraction = 0f;
                otherTime = 0;
            }

            // With no others, i is still topCount, so the baseline lands right after the top
            // entries.
            if (baseline) {
                values[i] = data.baselineEntry.weight;
                colors[i] = resources.getColor(R.color.meter_generic_unused);
            }
        }
    }

    private Activity activity;
    private Handler handler;
    private Resources resources;
    /**
     * Created on the background thread on each loadData run and read later when cards render.
     */
    private PackageRegistry database;

    private FrameLayout contentLayout;

    private int[] chartColors;
    private int spacing;

    /**
     * True when baseline time counts in the chart and percentages; createControls forces it false
     * when the summary has no baseline entry.
     */
    private boolean integrated;
    /**
     * Spinner position: 0 is 12 hours, 1 (the default) 24 hours, 2 a week, and 3 upward single
     * days starting with today.
     */
    private int filterIndex = 1;

    /**
     * Example: 30000 ms against an activeTime of 120000 ms gives 25; with integrated on, the
     * divisor is totalTime instead.
     */
    private float percentOf(PeriodSummary totals, long value) {
        return value * 100f / (integrated ? totals.totalTime : totals.activeTime);
    }

    /**
     * Builds the filter spinner and display switch for one summary; it is rebuilt on every
     * showChart or showNoData, so the spinner entries follow that summary's getType().
     */
    private View createControls(final long now, final PeriodSummary data) {
        FrameLayout layout = new FrameLayout(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.layout_user_history_top_controls, layout);

        Spinner stateFilter = (Spinner) layout.findViewById(R.id.filterLevel);

        CharSequence todayLabel = android.text.format.DateFormat.format("EEE d MMM", now);
        CharSequence yesterdayLabel = android.text.format.DateFormat.format("EEE d MMM", now - DateUtils.DAY_IN_MILLIS);

        // Three fixed ranges plus one entry per day from data.getType(): position 3 is today, 4
        // yesterday, and later ones a date label that many days back.
        CharSequence[] items = new CharSequence[data.getType() + 3];
        items[0] = resources.getString(R.string.user_history_stat_filter_state_12hr);
        items[1] = resources.getString(R.string.user_history_stat_filter_state_24hr);
        items[2] = resources.getString(R.string.user_history_stat_filter_state_week);

        for (int i = 0; i < data.getType(); i++) {
            if (i == 0) {
                items[i + 3] = resources.getString(R.string.user_history_stat_filter_state_today, todayLabel);
            } else if (i == 1) {
                items[i + 3] = resources.getString(R.string.user_history_stat_filter_state_yesterday, yesterdayLabel);
            } else {
                items[i + 3] = android.text.format.DateFormat.format("EEE d MMM", now - (i * DateUtils.DAY_IN_MILLIS));
            }
        }
        stateFilter.setAdapter(new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_dropdown_item, items));
        stateFilter.setSelection(filterIndex);
        stateFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its current selection once it is first laid out; returning
                // on an unchanged position keeps that from starting a reload.
                if (filterIndex == position) {
                    return;
                }
                filterIndex = position;
                // A new position shows the progress bar and reloads; loadData reads the range from
                // filterIndex.
                showLoading();
                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Switch displaySwitch = (Switch) layout.findViewById(R.id.displayOffSwitch);
        // Without a baseline the integrated view has nothing to add, so the flag is reset and the
        // switch is disabled.
        if (data.baselineEntry == null) {
            integrated = false;
            displaySwitch.setEnabled(false);
        } else {
            // The checked state is set before the listener is attached, so restoring it does not
            // trigger a redraw.
            displaySwitch.setChecked(integrated);
        }

        displaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                integrated = checked;
                // Redraws from the same summary without querying again, with a fresh PieData
                // because its slot layout depends on integrated.
                showChart(now, data, new PieData(data));
            }
        });

        return layout;
    }

    /**
     * Replaces the content with a newly built list: inactive warning, controls, optional ad card,
     * chart card, one card per top entry, and an other-apps card when entries were folded.
     */
    private void showChart(long now, final PeriodSummary data, final PieData pie) {
        // Every percentage here divides by totalTime or activeTime, so a summary with no recorded
        // time gets the no-data view.
        if (data.totalTime == 0) {
            showNoData(now, data);
            return;
        }

        CardListView list = createCard();

        addInactiveWarning(list);

        list.addViewItem(createControls(now, data));

        BaseAdCard ad = AdManager.createAdCard(activity);
        if (ad != null) {
            list.addViewItem(ad);
        }

        list.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView card) {
                LinearLayout chartListLayout = new LinearLayout(activity);
                FrameLayout.LayoutParams chartListParams = LayoutHelper.createFrameLayoutParams(false, false);
                chartListParams.setMargins(spacing, spacing, spacing, spacing);
                chartListParams.gravity = Gravity.CENTER_HORIZONTAL;
                chartListLayout.setLayoutParams(chartListParams);
                card.addView(chartListLayout);

                // Outside integrated mode the app pie leaves baseline out, so a second, smaller
                // pie shows active against baseline time.
                if (!integrated) {
                    LinearLayout integratedLayout = new LinearLayout(activity);
                    integratedLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams integratedParams = LayoutHelper.createLinearLayoutParams(false, false);
                    MarginLayoutParamsCompat.setMarginEnd(integratedParams, spacing * 2);
                    integratedParams.gravity = Gravity.BOTTOM;
                    integratedLayout.setLayoutParams(integratedParams);
                    chartListLayout.addView(integratedLayout);

                    PieMeter integratedMeter = new PieMeter(activity);
                    integratedMeter.setLayoutParams(LayoutHelper.createLinearLayoutParams(false, false));
                    integratedMeter.setStartAngle(-90);
                    integratedMeter.setSize(spacing * 12);
                    integratedMeter.setThickness(spacing * 2);
                    integratedMeter.setValues(new float[] { data.activeTime, data.baselineTime });
                    integratedMeter.setColors(new int[] { resources.getColor(R.color.meter_pie_light),
                            resources.getColor(R.color.meter_generic_unused) });
                    integratedMeter.setInsideTextSize(20);
                    integratedMeter.setInsideTextTypeface(TextSpans.sansSerifLightTypeface);

                    // Example: 3 hours active in a 4 hour total gives 75 percent.
                    float activeFraction = (float) (data.activeTime * 100f / data.totalTime);
                    integratedMeter.setInsideText(TextSpans.formatPercent(activeFraction));
                    integratedLayout.addView(integratedMeter);

                    TextView integratedLabel = new TextView(activity);
                    integratedLabel.setTextSize(13);
                    integratedLabel.setSingleLine();
                    integratedLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams integratedTextLayoutParams = LayoutHelper.createLinearLayoutParams(false, false);
                    integratedTextLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    integratedLabel.setLayoutParams(integratedTextLayoutParams);
                    integratedLabel.setText(R.string.user_history_stat_pie_display);
                    integratedLayout.addView(integratedLabel);
                }

                LinearLayout appLayout = new LinearLayout(activity);
                appLayout.setOrientation(LinearLayout.VERTICAL);
                chartListLayout.addView(appLayout);

                PieMeter appMeter = new PieMeter(activity);
                appMeter.setLayoutParams(LayoutHelper.createLinearLayoutParams(false, false));
                appMeter.setStartAngle(-90);
                appMeter.setColors(pie.colors);
                appMeter.setSize(spacing * 16);
                appMeter.setThickness(spacing * 2);
                appMeter.setValues(pie.values);
                // In integrated mode the app pie already has a baseline slice, so its center
                // carries the active share that the small pie shows otherwise.
                if (integrated) {
                    appMeter.setInsideTextSize(20);
                    appMeter.setInsideTextTypeface(TextSpans.sansSerifLightTypeface);
                    float activeFraction = (float) (data.activeTime * 100f / data.totalTime);
                    appMeter.setInsideText(TextSpans.formatPercent(activeFraction));
                }
                appLayout.addView(appMeter);

                TextView appLabel = new TextView(activity);
                appLabel.setTextSize(13);
                appLabel.setSingleLine();
                appLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams appTextLayoutParams = LayoutHelper.createLinearLayoutParams(false, false);
                appTextLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                appLabel.setLayoutParams(appTextLayoutParams);
                appLabel.setText(integrated ? R.string.user_history_stat_pie_integrated : R.string.user_history_stat_pie_apps);
                appLayout.addView(appLabel);
            }
        });

        //Display most active foreground processes
        for (int i = 0; i < pie.topCount; i++) {
            // pie.colors[i] is passed as the color so each row's legend matches its slice.
            list.addCard(new AppCard(data, data.entries.get(i), pie.colors[i]));
        }

        // otherTime serves as the row value and as the base of its percent; the medium color
        // matches the other slice in PieData.
        if (pie.otherCount > 0) {
            AppCard appCard = new AppCard(resources.getString(R.string.user_history_item_other_apps, pie.otherCount),
                    pie.otherTime, percentOf(data, pie.otherTime), resources.getColor(R.color.meter_pie_medium));
            list.addCard(appCard);
        }

        // The adapter is updated before the list is swapped in, and removeAllViews drops the
        // previous list along with its spinner and switch.
        list.updateAdapter();
        contentLayout.removeAllViews();
        contentLayout.addView(list);
    }

    /**
     * Adds a warning card when the accessibility monitor is not running, with a button to
     * accessibility settings and, when root is enabled in preferences, a second button that opens
     * the foreground usage dialog.
     */
    private void addInactiveWarning(final CardListView list) {
        if (AccessibilityMonitorService.isRunning()) {
            return;
        }

        //Display foreground monitoring needed warning if needed
        list.addCard(new CardRenderer() {
            @Override
            public void render(CardView card) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated against the list with attachToRoot false so its layout params resolve,
                // then added to the card by hand.
                View v = inflater.inflate(R.layout.layout_user_history_warning_inactive, list, false);
                Button foreground1 = (Button) v.findViewById(R.id.action);
                foreground1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProcessActions.openAccessibilitySettings(activity);
                    }
                });
                Button foreground2 = (Button) v.findViewById(R.id.action_root);
                card.addView(v);

                if (AppPreferences.from(activity).isRootEnabled()) {
                    foreground2.setVisibility(View.VISIBLE);
                    foreground2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ForegroundUsageDialog.show(activity, new ForegroundUsageDialog.ForegroundUsageCallback() {
                                @Override
                                public void onEnabled() {
                                    // On success a local broadcast announces that foreground
                                    // monitoring was enabled, with this screen named as its
                                    // source.
                                    android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(
                                            new Intent(AppConstants.ACTION_FOREGROUND_MONITOR_ENABLED)
                                                    .putExtra(AppConstants.EXTRA_SOURCE, "userHistory"));
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    static UserHistoryChartFragment newInstance() {
        UserHistoryChartFragment f = new UserHistoryChartFragment();
        return f;
    }

    /**
     * Padding comes from the card margin dimensions; with clipToPadding off, cards can scroll
     * through the padded edge.
     */
    private CardListView createCard() {
        CardListView c = new CardListView(activity);
        int hp = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int vp = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        c.setPadding(hp, vp, hp, vp);
        c.setClipToPadding(false);
        return c;
    }

    private void showLoading() {
        // Does nothing while isAttached() reports false, so no views are changed then.
        if (!isAttached()) return;
        contentLayout.removeAllViews();

        FrameLayout.LayoutParams pbParams = LayoutHelper.createFrameLayoutParams(false, false);
        pbParams.gravity = Gravity.CENTER;
        ProgressBar pb = new ProgressBar(activity);
        pb.setLayoutParams(pbParams);
        contentLayout.addView(pb);
    }

    /**
     * Runs the query on a TaskThread and posts the result to handler, so the posted showChart runs
     * on the main thread that owns the views.
     */
    private void loadData() {
        TaskThread tt = new TaskThread(UserHistoryChartFragment.class,
                getResources().getString(R.string.task_description_database_operation),
                new Runnable() {
                    @Override
                    public void run() {
                        database = new PackageRegistry(activity);

                        // now is captured once and passed on, so the queried range and the date
                        // labels in createControls agree.
                        final long now = System.currentTimeMillis();
                        final PeriodSummary data;
                        // An ApplicationException is caught with nothing posted, so the progress
                        // bar stays on screen.
                        try {
                            long startRange, endRange;
                            switch (filterIndex) {
                                case 0: // 12 hours
                                    endRange = now;
                                    startRange = endRange - (DateUtils.HOUR_IN_MILLIS * 12);
                                    break;
                                case 1: // 24 hours
                                    endRange = now;
                                    startRange = endRange - DateUtils.DAY_IN_MILLIS;
                                    break;
                                case 2:
                                    endRange = now;
                                    startRange = endRange - (DateUtils.DAY_IN_MILLIS * 7);
                                    break;
                                default:
                                    // Positions 3 to 9 map to 0 to 6 days ago; any other value
                                    // returns without posting, leaving the progress bar shown.
                                    int daysAgo = filterIndex - 3;
                                    if (daysAgo < 0) {
                                        return;
                                    }
                                    if (daysAgo > 6) {
                                        return;
                                    }
                                    // Example: daysAgo 0 runs from local midnight to now; daysAgo
                                    // 2 starts two midnights back and ends 24 hours later.
                                    startRange = startOfDay(now);
                                    if (daysAgo == 0) {
                                        endRange = now;
                                    } else {
                                        startRange -= daysAgo * DateUtils.DAY_IN_MILLIS;
                                        endRange = startRange + DateUtils.DAY_IN_MILLIS;
                                    }
                                    break;
                            }

                            // The summary and the pie arrays are both built here, off the main
                            // thread, so only view work is posted.
                            data = new PeriodSummary(activity, startRange, endRange);
                            final PieData pie = new PieData(data);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showChart(now, data, pie);
                                }
                            });
                        } catch (ApplicationException e) {
                        }
                    }
                });
        tt.start();
    }

    /**
     * Local midnight of now's day, using GregorianCalendar's default time zone.
     */
    private static long startOfDay(long now) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Keeps the same top part as showChart, the warning and the controls, so another range can
     * still be picked, then shows a text card in place of charts and rows.
     */
    private void showNoData(final long now, final PeriodSummary data) {
        final CardListView list = createCard();
        addInactiveWarning(list);
        list.addViewItem(createControls(now, data));
        list.addCard(new CardRenderer() {
            @Override
            public void render(CardView card) {
                TextView text = new TextView(activity);
                text.setText(R.string.user_history_stat_no_data);
                FrameLayout.LayoutParams textLayoutParams = LayoutHelper.createFrameLayoutParams(true, false);
                textLayoutParams.setMargins(spacing, spacing, spacing, spacing);
                textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                text.setLayoutParams(textLayoutParams);
                card.addView(text);
            }
        });
        list.updateAdapter();
        contentLayout.removeAllViews();
        contentLayout.addView(list);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity is set in onCreate, which runs before onCreateView; this FrameLayout is the
        // holder that showLoading, showChart and showNoData clear and refill.
        contentLayout = new FrameLayout(activity);
        return contentLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = getResources();
        setHasOptionsMenu(true);
        this.handler = new Handler();

        // 8 dp in pixels is the unit for chart margins, pie sizes and thickness.
        spacing = LayoutHelper.dpToPixels(activity, 8);

        // Ten slice colors, one for each of the top entries PieData can hold.
        chartColors = new int[] {
                resources.getColor(R.color.meter_pie_00),
                resources.getColor(R.color.meter_pie_01),
                resources.getColor(R.color.meter_pie_02),
                resources.getColor(R.color.meter_pie_03),
                resources.getColor(R.color.meter_pie_04),
                resources.getColor(R.color.meter_pie_05),
                resources.getColor(R.color.meter_pie_06),
                resources.getColor(R.color.meter_pie_07),
                resources.getColor(R.color.meter_pie_08),
                resources.getColor(R.color.meter_pie_09)
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads, so returning to the page shows current data for the kept
        // filterIndex.
        showLoading();
        loadData();
    }
}
