/*
 * Shows the device's foreground-usage history as a scrolling card list that the user can filter
 * with a seek bar. On each resume, showProgress puts a spinner in the container and loadEntries
 * starts a TaskThread. That thread builds a PackageRegistry, fetches records from
 * ForegroundTracker and applies the filter picked by filterMinutes. It then posts the list back
 * through the fragment Handler to showEntries, which swaps in a new RecyclerView. EntryAdapter
 * puts fixed cards (monitor warning, filter controls, ad card) ahead of the record rows, and
 * moving the seek bar changes filterMinutes and reloads. The database field is assigned on the
 * worker thread and read later by EntryHolder when binding rows and opening the detail dialog.
 */
package nextapp.sp.ui.history2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.PackageEntry;
import nextapp.sp.history.ForegroundRecord;
import nextapp.sp.history.ForegroundTracker;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.ad.AdManager;
import nextapp.sp.ui.ad.AdViewHolder;
import nextapp.sp.ui.ad.BaseAdCard;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.ui.pref.ForegroundUsageDialog;
import nextapp.sp.ui.view.InfoTable;
import nextapp.sp.ui.view.TimeLabel;
import nextapp.sp.ui.view.meter.TimeMeter;
import nextapp.sp.util.FormatUtils;

public class UserHistoryFragment
        extends UserHistoryPagerFragment.ScrollFragment {

    /**
     * Parallel to FILTER_MINUTES: FilterHolder uses one seek-bar index into both arrays, so the
     * two must keep the same length and order.
     */
    private static final int FILTER_LABEL_IDS[] = new int[] {
            R.string.user_history_log_filter_state_all,
            R.string.user_history_log_filter_state_apps,
            R.string.user_history_log_filter_state_1m,
            R.string.user_history_log_filter_state_5m,
            R.string.user_history_log_filter_state_10m,
            R.string.user_history_log_filter_state_30m };

    // -1 shows all entries, -2 hides system UI and home packages, other values are minimum minutes.
    private static final int FILTER_MINUTES[] = new int[] {
            -1,
            -2,
            1, 5, 10, 30 };

    /**
     * Root view handed back from onCreateView; showProgress and showEntries each clear it and
     * leave exactly one child, a spinner or a list.
     */
    private FrameLayout container;
    private Activity activity;
    /**
     * Replaced by a new registry on every loadEntries run; rows only read it after showEntries has
     * built an adapter, which happens after the assignment on the worker thread.
     */
    private PackageRegistry database;
    private Locale locale;
    private Handler handler;
    /**
     * Single ad card made per onCreateView; when null the adapter leaves out view type 3.
     */
    private BaseAdCard usageView;
    private boolean is24Hour;
    private Resources resources;
    /**
     * Starts at -2, so the first load hides system UI and home packages and the seek bar opens at
     * index 1.
     */
    private int filterMinutes = -2;

    /**
     * Builds a fresh RecyclerView and adapter on every load instead of updating the old adapter;
     * clipToPadding false lets cards scroll through the padded margin. Returns early when the
     * fragment is detached so the container is not touched after a late result.
     */
    private void showEntries(List<ForegroundRecord> entries) {
        if (!isAttached()) return;
        RecyclerView recyclerView = new RecyclerView(activity, null, R.attr.verticalRecyclerViewStyle);

        int h = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int v = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);

        recyclerView.setPadding(h, v, h, v);
        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new EntryAdapter(entries));

        container.removeAllViews();
        container.addView(recyclerView);
    }

    static UserHistoryFragment newInstance() {
        return new UserHistoryFragment();
    }

    /**
     * The Handler is created on the thread that runs onCreate, and loadEntries posts its results
     * there. Resources, locale, activity and the 24-hour setting are cached here for use by the
     * holders.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        locale = resources.getConfiguration().locale;
        activity = getActivity();
        is24Hour = DateFormat.is24HourFormat(activity);

        setHasOptionsMenu(true);

        handler = new Handler();
    }

    /**
     * The container parameter shadows the field and is not used; the fragment returns its own
     * FrameLayout, and a new ad card is made each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new FrameLayout(activity);
        this.usageView = AdManager.createAdCard(activity);
        return this.container;
    }

    /**
     * Filter choice: -2 drops excluded packages, -1 keeps everything, any other value is minutes
     * turned into seconds for filterByMinutes. For example, filterMinutes 5 passes 300 seconds.
     */
    private void loadEntries() {
        new TaskThread(UserHistoryFragment.class, resources.getString(R.string.task_description_database_operation), new Runnable() {
            @Override
            public void run() {
                database = new PackageRegistry(activity);
                List<ForegroundRecord> recordsTemp = ForegroundTracker.getForegroundRecords(activity);

                switch (filterMinutes) {
                case -2:
                    recordsTemp = filterExcluded(recordsTemp, getExcludedPackages());
                    break;

                case -1:
                    break;

                default:
                    recordsTemp = filterByMinutes(recordsTemp, filterMinutes * 60);
                    break;
                }

                // The final copy is needed because the anonymous Runnable below can only capture
                // final locals, and recordsTemp is reassigned.
                final List<ForegroundRecord> records = recordsTemp;

                // Posted back to the Handler created in onCreate(), so the view swap runs on that
                // handler's thread. showEntries drops the result if the fragment is no longer
                // attached by then.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showEntries(records);
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps a record only when its type is 1 and its duration in milliseconds is at least the
     * threshold. Example: 10 minutes gives 600 seconds and a 600000 ms threshold, so a 540000 ms
     * record is skipped. Records of type 2 or 3 are dropped at every threshold, and a duration of
     * -1 (shown as "active now" in bind) is below any positive threshold.
     */
    private static List<ForegroundRecord> filterByMinutes(List<ForegroundRecord> records, int seconds) {
        // Multiplying by 1000L makes the product a long, so large second counts cannot overflow
        // int.
        long timeThreshold = seconds * 1000L;
        List<ForegroundRecord> out = new ArrayList<ForegroundRecord>();
        for (ForegroundRecord cl : records) {
            if (cl.getDuration() < timeThreshold) continue;
            if (cl.type != 1) continue;
            out.add(cl);
        }
        return out;
    }

    /**
     * Drops records whose processName is an exact member of the set and keeps the rest in their
     * original order.
     */
    private static List<ForegroundRecord> filterExcluded(List<ForegroundRecord> records, Set<String> excludedPackages) {
        List<ForegroundRecord> out = new ArrayList<ForegroundRecord>();
        for (ForegroundRecord cl : records) {
            if (excludedPackages.contains(cl.processName)) continue;
            out.add(cl);
        }
        return out;
    }

    /**
     * Excluded set is the system UI package plus whatever ArchiveManager reports as home packages
     * for this device.
     */
    private Set<String> getExcludedPackages() {
        Set<String> out = new HashSet<String>();
        out.add("com.android.systemui");
        out.addAll(ArchiveManager.getHomePackages(activity));
        return out;
    }

    /**
     * Linear search over FILTER_MINUTES; a value not in the array falls back to index 0, the "all"
     * label.
     */
    private static int indexOfFilterMinutes(int minutes) {
        for (int i = 0; i < FILTER_MINUTES.length; i++) {
            if (FILTER_MINUTES[i] == minutes) return i;
        }
        return 0;
    }

    /**
     * Returns early when the value is unchanged so a repeated seek-bar report does not start
     * another load. No spinner is shown, so the current list stays visible until the new one
     * replaces it.
     */
    private void setFilterMinutes(int filterMinutes) {
        if (this.filterMinutes == filterMinutes) return;
        this.filterMinutes = filterMinutes;
        loadEntries();
    }

    /**
     * Skipped when detached; otherwise the current list is replaced by a centred spinner.
     */
    private void showProgress() {
        if (!isAttached()) return;
        container.removeAllViews();
        FrameLayout.LayoutParams lp = LayoutHelper.createFrameLayoutParams(false, false);
        lp.gravity = Gravity.CENTER;
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(lp);
        container.addView(progressBar);
    }

    /**
     * Every resume reloads from scratch, so records added while the fragment was hidden appear
     * after the spinner.
     */
    @Override
    public void onResume() {
        super.onResume();
        showProgress();
        loadEntries();
    }

    /**
     * Card shown only while the accessibility monitor is not running. The first button opens
     * accessibility settings. The root button is made visible and wired only when root is enabled
     * in AppPreferences; it opens ForegroundUsageDialog, and once usage tracking is enabled it
     * sends a navigation broadcast naming the userHistory screen.
     */
    private class ActionHolder extends RecyclerView.ViewHolder {
        private ActionHolder(View view) {
            super(view);

            Button action = (Button) view.findViewById(R.id.action);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProcessActions.openAccessibilitySettings(activity);
                }
            });

            Button actionRoot = (Button) view.findViewById(R.id.action_root);
            AppPreferences ap = AppPreferences.from(activity);
            if (ap.isRootEnabled()) {
                actionRoot.setVisibility(View.VISIBLE);
                actionRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ForegroundUsageDialog.ForegroundUsageCallback callback = new ForegroundUsageDialog.ForegroundUsageCallback() {
                            @Override
                            public void onEnabled() {
                                Intent intent = new Intent(AppConstants.ACTION_NAVIGATE);
                                intent.putExtra(AppConstants.EXTRA_SCREEN, "userHistory");
                                // LocalBroadcastManager delivers only to receivers registered in
                                // this app process.
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }
                        };
                        ForegroundUsageDialog.show(activity, callback);
                    }
                });
            }
        }
    }

    /**
     * View types: 1 is a record row, 2 the filter controls, 3 the ad card, 4 the inactive-monitor
     * warning. Fixed cards come first in the order 4, 2, 3. For example, with the monitor stopped
     * and an ad card present, positions 0 to 2 are the warning, filter and ad, and record i sits
     * at position i + 3.
     */
    private class EntryAdapter extends RecyclerView.Adapter {

        private final List<ForegroundRecord> entries;
        private final List<Integer> viewTypes;
        private final int fixedItemCount;

        private EntryAdapter(List<ForegroundRecord> entries) {
            this.entries = entries;
            List<Integer> adTypes = new ArrayList<Integer>();
            // Checked once when the adapter is built; the warning card only appears or disappears
            // when a reload creates a new adapter.
            if (!AccessibilityMonitorService.isRunning()) {
                adTypes.add(4);
            }
            adTypes.add(2);
            if (usageView != null) {
                adTypes.add(3);
            }
            this.viewTypes = Collections.unmodifiableList(adTypes);
            fixedItemCount = adTypes.size();
        }

        @Override
        public int getItemCount() {
            return entries.size() + fixedItemCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < viewTypes.size()) {
                return viewTypes.get(position);
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only record rows need binding, because the fixed cards set themselves up in their
            // holders' constructors. The position is shifted past the fixed cards, and the record
            // before it is passed on for the day separator. Example: position 5 with 3 fixed cards
            // binds entry 2 with entry 1 as the previous one.
            int boundType = getItemViewType(position);
            switch(boundType) {
                case 1:
                    position -= fixedItemCount;
                    ForegroundRecord entry = entries.get(position);
                    ForegroundRecord previousEntry = position > 0 ? entries.get(position - 1) : null;
                    ((EntryHolder) holder).bind(entry, previousEntry);
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch(viewType) {
                case 1:
                    View entryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_history_entry, parent, false);
                    return new EntryHolder(entryView);

                case 2:
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_history_time_controls, parent, false);
                    return new FilterHolder(v);

                case 3:
                    // The same usageView is reused by every adapter. If it is still attached to an
                    // earlier list it is detached first, because adding a view that already has a
                    // parent throws IllegalStateException.
                    ViewParent existingParent = usageView.getParent();
                    if (existingParent != null) {
                        ((ViewGroup) existingParent).removeView(usageView);
                    }

                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, matching the
                    // warning card built below.
                    RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
                    int m = resources.getDimensionPixelSize(R.dimen.card_element_margin);
                    lp.setMargins(m, m, m, m);

                    usageView.setLayoutParams(lp);
                    return new AdViewHolder(usageView);

                case 4:
                    CardView actionCard = new CardView(parent.getContext(), null, R.attr.cardStyle);
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_history_warning_inactive, actionCard);

                    RecyclerView.LayoutParams alp = new RecyclerView.LayoutParams(-1, -2);
                    int am = resources.getDimensionPixelSize(R.dimen.card_element_margin);
                    alp.setMargins(am, am, am, am);

                    actionCard.setLayoutParams(alp);
                    return new ActionHolder(actionCard);
            }

            // Any type that getItemViewType never returns ends up here.
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
    }

    /**
     * One record row; it also receives async icon results. The entry and packageName fields change
     * on every bind, so a recycled holder may get a callback for a package it no longer shows,
     * which onIconLoaded filters out.
     */
    private class EntryHolder extends RecyclerView.ViewHolder implements IconLoader.IconCallback {
        private final CardView card;
        private final ImageView icon;
        private final TextView title;
        private final TimeLabel time;
        private final TextView description;
        private final TimeMeter timeMeter;
        private final LinearLayout daySeparator;
        private final TextView previousDayLabel;
        private final TextView nextDayLabel;

        private ForegroundRecord entry;
        private final Handler handler = new Handler();
        private String packageName;
        /**
         * Reused by this holder for each day comparison instead of allocating a calendar per bind.
         */
        private final Calendar calendar = new GregorianCalendar();
        private final Context context;

        EntryHolder(View v) {
            super(v);

            this.context = v.getContext();

            card = (CardView) v.findViewById(R.id.card);
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
            time = (TimeLabel) v.findViewById(R.id.time);
            description = (TextView) v.findViewById(R.id.description);
            timeMeter = (TimeMeter) v.findViewById(R.id.time_meter);
            daySeparator = (LinearLayout) v.findViewById(R.id.day_separator);
            previousDayLabel = (TextView) v.findViewById(R.id.day_previous);
            nextDayLabel = (TextView) v.findViewById(R.id.day_next);

            time.set24Hour(is24Hour);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetailDialog();
                }
            });
        }

        /**
         * Title is the "off" string when packageName is null, otherwise the app label, or the raw
         * package name when no label is known. The detail button is added only for a non-null
         * package and opens that app's info screen.
         */
        private void showDetailDialog() {
            AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                    .setTitle(packageName == null ? UserHistoryFragment.this.getString(R.string.user_history_card_title_off) : database.getAppLabel(packageName) == null ? packageName : database.getAppLabel(packageName))
                    .setIcon(database.getAppIcon(packageName))
                    .setView(R.layout.dialog_user_history_log_detail);

            if (packageName != null) {
                b.setPositiveButton(resources.getString(R.string.user_history_entry_dialog_action_detail), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLauncher.startAppActivityDefault(activity, entry.processName, -1, true, AppConstants.EventType.INFO);
                    }
                });
            }

            b.setNegativeButton(resources.getString(R.string.generic_cancel), null);
            AlertDialog dialog = b.show();
            // Rows are added after show(), because the dialog's custom view is only inflated and
            // findable once shown.
            InfoTable table = (InfoTable) dialog.findViewById(R.id.table);
            table.addRow(R.string.user_history_entry_dialog_prompt_begin, TextSpans.formatDateTime(entry.timeStart, is24Hour));
            // End time and duration rows appear only when timeEnd is positive; otherwise only the
            // start time is listed.
            if (entry.timeEnd > 0L) {
                table.addRow(R.string.user_history_entry_dialog_prompt_end, TextSpans.formatDateTime(entry.timeEnd, is24Hour));
                table.addRow(R.string.user_history_entry_dialog_prompt_time, FormatUtils.formatTimeShort((int) (entry.getDuration() / 1000L)));
            }
            // batteryUsage is integer-divided by 10, so 37 shows as 3 and 9 as 0. cpuUsage uses
            // float division, so 125 shows with one decimal as 12.5.
            table.addRow(R.string.user_history_entry_dialog_prompt_battery_change, TextSpans.formatPercent(entry.batteryUsage / 10));
            table.addRow(R.string.user_history_entry_dialog_prompt_cpu, TextSpans.formatPercentOneDecimal(entry.cpuUsage / 10f));
        }

        /**
         * The icon is cleared first so a recycled row does not show the previous app's icon while
         * a new one loads. Types 1 and 2 both show the app label (type 2 in brackets) and use the
         * default icon without an async load when no label is known. Type 3 gets the alternate
         * background and the "off" title.
         */
        private void bind(ForegroundRecord entry, ForegroundRecord previousEntry) {
            this.entry = entry;
            icon.setImageDrawable(null);
            packageName = entry.processName;
            int type = entry.type;
            switch (type) {
                case 1:
                {
                    card.setCardBackgroundColor(resources.getColor(R.color.card_background_dark));

                    PackageEntry appEntry = new PackageEntry(packageName);
                    String label = database.getAppLabel(packageName);
                    title.setText(label == null ? packageName : label);
                    if (label == null) {
                        icon.setImageResource(R.drawable.ic_app_default);
                    } else {
                        IconLoader.load(context, "app_card", appEntry, this);
                    }
                    break;
                }

                case 2:
                {
                    card.setCardBackgroundColor(resources.getColor(R.color.card_background_dark));

                    PackageEntry appEntry = new PackageEntry(packageName);
                    String label = database.getAppLabel(packageName);
                    if (label == null) {
                        icon.setImageResource(R.drawable.ic_app_default);
                    } else {
                        IconLoader.load(context, "app_card", appEntry, this);
                    }
                    title.setText("[" + (label == null ? packageName : label) + "]");
                    break;
                }

                case 3: // Off
                    card.setCardBackgroundColor(resources.getColor(R.color.card_background_dark_alt));
                    title.setText(R.string.user_history_card_title_off);
                    break;
            }

            // A duration of -1 marks a record still in progress: the meter gets -1, the time label
            // says "active now" and no day separator is shown. The second meter argument is false
            // only for type 3 records.
            if (entry.getDuration() == -1L) {
                timeMeter.setTime(-1, (type != 3));
                time.setText(R.string.user_history_active_now);
                time.setBackground(resources.getColor(R.color.meter_time_now));
                daySeparator.setVisibility(View.GONE);
            } else {
                timeMeter.setTime((int)(entry.getDuration() / 1000L), (type != 3));
                long timeStart = entry.timeStart;
                time.setTime(timeStart);

                // A separator appears when this record's DAY_OF_YEAR differs from the row above.
                // previousDayLabel gets this record's weekday and nextDayLabel the weekday of the
                // row above. The first record never has a separator.
                if (previousEntry != null) {
                    calendar.setTimeInMillis(previousEntry.timeStart);
                    int previousDay = calendar.get(Calendar.DAY_OF_YEAR);
                    calendar.setTimeInMillis(timeStart);
                    if (previousDay != calendar.get(Calendar.DAY_OF_YEAR)) {
                        previousDayLabel.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));
                        calendar.setTimeInMillis(previousEntry.timeStart);
                        nextDayLabel.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));
                        daySeparator.setVisibility(View.VISIBLE);
                    } else {
                        daySeparator.setVisibility(View.GONE);
                    }
                } else {
                    daySeparator.setVisibility(View.GONE);
                }
            }

            // Each icon is a '*' placeholder covered by an ImageSpan. Bounds are set from the
            // intrinsic size because ImageSpan draws within the drawable's bounds, and zero bounds
            // would draw nothing.
            SpannableStringBuilder builder = new SpannableStringBuilder();

            int c = entry.cpuUsage;
            Drawable cpuDrawable = resources.getDrawable(R.drawable.ic_cpu_small);
            cpuDrawable.setBounds(0, 0, cpuDrawable.getIntrinsicWidth(), cpuDrawable.getIntrinsicHeight());
            ImageSpan CS = new ImageSpan(cpuDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
            int cp = builder.length();
            builder.append('*');
            builder.setSpan(CS, cp, cp + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(TextSpans.formatPercentOneDecimal(c / 10f));

            // The CPU part above is always appended, so this spacer is always added before the
            // battery part.
            if (builder.length() > 0) {
                builder.append("  ");
            }

            // b is whole percent after integer division, and zero leaves the battery part out
            // entirely. A negative value gets the charging icon and '+', a positive one the
            // battery icon and '-', each followed by the absolute value. Example: batteryUsage -25
            // gives b = -2, the charge icon, '+' and formatPercent(2).
            int b = entry.batteryUsage / 10;
            if (b != 0) {
                int bi;
                if (b < 0) {
                    bi = R.drawable.ic_battery_charge_small;
                } else {
                    bi = R.drawable.ic_battery_small;
                }
                Drawable batteryDrawable = resources.getDrawable(bi);
                batteryDrawable.setBounds(0, 0, batteryDrawable.getIntrinsicWidth(), batteryDrawable.getIntrinsicHeight());
                ImageSpan BS = new ImageSpan(batteryDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
                int bp = builder.length();
                builder.append('*');
                builder.setSpan(BS, bp, bp + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (b < 0) {
                    builder.append('+');
                } else if (b > 0) {
                    builder.append('-');
                }

                builder.append(TextSpans.formatPercent(Math.abs(b)));
            }

            description.setText(builder);
        }

        /**
         * The callback is posted to this holder's Handler, created on the thread that built the
         * holder. The icon is applied only if the row still shows the same package, so a late icon
         * for a recycled row is dropped.
         */
        @Override
        public void onIconLoaded(final AppEntry entry, final Drawable drawable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (packageName != null && packageName.equals(entry.getPackageName())) {
                        icon.setImageDrawable(drawable);
                    }
                }
            });
        }
    }

    /**
     * Seek-bar range 0 to length-1 maps onto the filter arrays. The start position comes from the
     * current filterMinutes, and only user-made changes reload, so the setProgress call in the
     * constructor does not trigger a load.
     */
    private class FilterHolder extends RecyclerView.ViewHolder {

        private final SeekBar seekBar;
        private final TextView filterStateText;

        private FilterHolder(View view) {
            super(view);

            seekBar = (SeekBar) view.findViewById(R.id.filterLevel);
            filterStateText = (TextView) view.findViewById(R.id.filterState);
            seekBar.setMax(FILTER_MINUTES.length - 1);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) setFilterLevel(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            int filterIndex = indexOfFilterMinutes(filterMinutes);
            seekBar.setProgress(filterIndex);
            filterStateText.setText(FILTER_LABEL_IDS[filterIndex]);
        }

        private void setFilterLevel(int level) {
            // Guards the shared array index against progress outside the arrays' range before the
            // label and filter change.
            if (level < 0 || level >= FILTER_MINUTES.length) return;
            filterStateText.setText(FILTER_LABEL_IDS[level]);
            setFilterMinutes(FILTER_MINUTES[level]);
        }
    }
}
