/*
 * Renders one process alert as a vertical card: an icon and summary row, optional history plots
 * beside a live-usage pie, a legend with a tappable score, an action row, and a collapsible detail
 * panel. The constructor builds every fixed widget once. bind() then fills them from a
 * ProcessAlert and stores the alert and PackageRegistry that the click handlers and menu actions
 * read later. Detail text is built lazily on first expansion and cleared on each bind.
 * setPieValues() can refresh the live pie at any time. The two legend models are static, so every
 * instance shares them.
 */
package nextapp.sp.ui.analysis;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.License;
import nextapp.sp.R;
import nextapp.sp.apps.ProcessDescriptions;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.PowerCategory;
import nextapp.sp.process.ProcessType;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.app2.ShareGroupDialog;
import nextapp.sp.ui.chart.ChargeDataSource;
import nextapp.sp.ui.chart.CurrentDataSource;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.chart.ProcessPlotSource;
import nextapp.sp.ui.chart.SignalPlotSource;
import nextapp.sp.ui.chart.SignalStrengthDataSource;
import nextapp.sp.ui.view.SwatchLegendLayout;
import nextapp.sp.ui.view.meter.Legend;
import nextapp.sp.ui.view.meter.PieIndicator;
import nextapp.sp.ui.view.meter.PieMeter;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.ui.widget.DefaultPlotStyle;
import nextapp.sp.ui.widget.usagehistory.TwoHourXAxisLabelView;
import nextapp.sp.util.FormatUtils;
import nextapp.sp.util.LongRange;

/**
 * Handlers read the alert field when they fire, not when they are attached. A rebound view
 * therefore acts on its newest alert.
 */
public class ProcessAlertView extends LinearLayout {

    /**
     * setDetailExpanded calls this only on a change from collapsed to expanded, after the detail
     * text has been populated.
     */
    public interface ExpandListener {
        void onExpand(ProcessAlertView view);
    }

    /**
     * Built once, from the Resources of the first instance constructed, and shared by all
     * instances. The full model adds a foreground swatch to the three swatches of the basic model.
     */
    private static SwatchLegendLayout.SwatchModel legendModelBasic;
    private static SwatchLegendLayout.SwatchModel legendModelFull;

    /**
     * Stays null until bind() runs. The long-press and overflow handlers return early while it is
     * null.
     */
    private ProcessAlert alert;
    private ExpandListener expandListener;
    private Button detailButton;
    private LinearLayout detailContainer;
    /**
     * setDetailExpanded compares against this so that repeated calls with the same value do
     * nothing.
     */
    private boolean detailExpanded = false;
    /**
     * Looked up in bind() for the alert's key. When it has a nonzero alertResId, that text
     * replaces the per-type detail text.
     */
    private ProcessDescriptions.ProcessDescription description;
    private ImageButton stopButton;
    private SwatchLegendLayout legendView;
    private PieIndicator pieIndicator;
    private LinearLayout plotContainer;
    private TextView scoreText;
    /**
     * Set by bind(). Shared-user-id actions do nothing while it is null.
     */
    private PackageRegistry packageRegistry;
    private final Resources resources;
    private final AppPreferences preferences;
    private final ImageView icon;
    private final TextView summaryText;

    public ProcessAlertView(Context context) {
        this(context, null);
    }

    public ProcessAlertView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        preferences = AppPreferences.from(context);
        resources = getResources();

        // Both legend models must exist before bind() hands one of them to legendView.
        ensureLegendModels(resources);

        // Base spacing unit. Most sizes below are multiples of it, e.g. six units for the icon
        // bounds, the pie size and the minimum button width.
        int spaceSize = LayoutHelper.dpToPixels(context, 8);

        setOrientation(VERTICAL);

        // First row: the icon at a fixed maximum size, then the summary text centered beside it.
        LinearLayout iconRow = new LinearLayout(context);
        addView(iconRow);

        icon = new ImageView(context);
        icon.setAdjustViewBounds(true);
        icon.setMaxHeight(spaceSize * 6);
        icon.setMaxWidth(spaceSize * 6);
        LinearLayout.LayoutParams layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        layoutParams.rightMargin = spaceSize;
        icon.setLayoutParams(layoutParams);
        iconRow.addView(icon);

        summaryText = new TextView(getContext());
        layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        summaryText.setLayoutParams(layoutParams);
        iconRow.addView(summaryText);

        // Second row: plotContainer takes all leftover width through weight 1, and the pie sits at
        // its top end.
        LinearLayout pieRow = new LinearLayout(getContext());
        pieRow.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, spaceSize));
        addView(pieRow);

        plotContainer = new LinearLayout(getContext());
        plotContainer.setOrientation(LinearLayout.VERTICAL);
        plotContainer.setLayoutParams(LayoutHelper.createWeightedLinearLayoutParams(true, false, 1));
        pieRow.addView(plotContainer);

        pieIndicator = new PieIndicator(getContext());
        pieIndicator.setInsideText("--");
        pieIndicator.setPieSize(spaceSize * 6);
        pieIndicator.setPieTextSize(10);
        pieIndicator.setThickness(spaceSize / 2);
        pieIndicator.setLabelText(resources.getString(R.string.analysis_usage_live));
        // ANDing with 0xAFFFFFFF keeps the RGB bits and limits alpha to at most 0xAF, so the
        // "other" slice draws partly transparent over an opaque color.
        pieIndicator.setPieColors(new int[]{resources.getColor(R.color.analysis_plot_app),
                resources.getColor(R.color.analysis_plot_app_other) & 0xAFFFFFFF,
                resources.getColor(R.color.analysis_plot_app_idle)
        });
        // Until setPieValues is called, the whole ring is the third, idle slice.
        pieIndicator.setValues(new float[]{0f, 0f, 1f});
        layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        layoutParams.gravity = Gravity.TOP;
        // The start margin covers layouts that resolve relative margins, and the left margin
        // covers those that do not. Both get the same unit.
        MarginLayoutParamsCompat.setMarginStart(layoutParams, spaceSize);
        layoutParams.leftMargin = spaceSize;
        pieIndicator.setLayoutParams(layoutParams);
        pieRow.addView(pieIndicator);

        // Third row: the legend, weighted to fill, followed by the inflated score layout.
        LinearLayout scoreRow = new LinearLayout(getContext());
        addView(scoreRow);

        LinearLayout legendContainer = new LinearLayout(getContext());
        legendContainer.setOrientation(LinearLayout.VERTICAL);
        legendContainer.setLayoutParams(LayoutHelper.createWeightedLinearLayoutParams(true, false, 1));
        scoreRow.addView(legendContainer);

        legendView = new SwatchLegendLayout(getContext());
        layoutParams = LayoutHelper.createWeightedLinearLayoutParams(true, false, 1);
        layoutParams.topMargin = spaceSize / 2;
        layoutParams.bottomMargin = spaceSize / 2;
        legendView.setLayoutParams(layoutParams);
        legendContainer.addView(legendView);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflating with scoreRow as root appends the layout's views to that row. The findViewById
        // calls below search this view's hierarchy, so they only work after this step.
        layoutInflater.inflate(R.layout.layout_analysis_score, scoreRow);

        View scoreContainer = findViewById(R.id.score_container);
        scoreContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showScoreDetail();
            }
        });
        layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        layoutParams.gravity = Gravity.END;
        scoreContainer.setLayoutParams(layoutParams);

        scoreText = (TextView) findViewById(R.id.score);

        LinearLayout actionContainer = new LinearLayout(getContext());
        actionContainer.setLayoutParams(LayoutHelper.createLinearLayoutParams(true, false));
        addView(actionContainer);

        // Toggles the detail panel. Its icon flips between expand and collapse in
        // setDetailExpanded.
        detailButton = new Button(context, null, R.attr.borderlessButtonStyle);
        detailButton.setText(R.string.analysis_action_alert_detail);
        detailButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        detailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
        detailButton.setCompoundDrawablePadding(spaceSize);
        layoutParams = LayoutHelper.createWeightedLinearLayoutParams(true, false, 1);
        layoutParams.leftMargin = spaceSize * 2;
        layoutParams.rightMargin = spaceSize * 2;
        detailButton.setLayoutParams(layoutParams);
        detailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetail();
            }
        });
        actionContainer.addView(detailButton);

        stopButton = new ImageButton(context, null, R.attr.borderlessButtonStyle);
        stopButton.setMinimumWidth(spaceSize * 6);
        stopButton.setScaleType(ImageView.ScaleType.CENTER);
        stopButton.setImageResource(R.drawable.ic_context_end_process);
        layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        stopButton.setLayoutParams(layoutParams);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short press only shows a hint; the stop action needs a long press. Duration 0
                // is the Snackbar long length.
                Snackbar.make(stopButton, R.string.analysis_alert_stop_short_press, 0).show();
            }
        });
        stopButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Reads the current alert at press time, so it reflects the latest bind().
                ProcessAlert alert = ProcessAlertView.this.alert;
                if (alert == null) {
                    return true;
                }
                // Only user-app types can be stopped from here. bind() also hides this button for
                // the other types.
                if (alert.info.key.type.isUserApp) {
                    ProcessActions.stopProcesses(getContext(), alert.processes, ProcessAlertView.this);
                }
                // Returns true in every case so the long press is consumed and the short-press
                // hint does not also appear.
                return true;
            }
        });
        actionContainer.addView(stopButton);

        // Declared final because the click listener uses it as the popup anchor.
        final ImageButton overflowButton = new ImageButton(context, null, R.attr.borderlessButtonStyle);
        overflowButton.setMinimumWidth(spaceSize * 6);
        overflowButton.setScaleType(ImageView.ScaleType.CENTER);
        overflowButton.setImageResource(R.drawable.ic_overflow);
        layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        overflowButton.setLayoutParams(layoutParams);
        overflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProcessAlert alert = ProcessAlertView.this.alert;
                if (alert == null) {
                    return;
                }

                PopupMenu popupMenu = new PopupMenu(getContext(), overflowButton, 0, 0, R.style.OverflowPopupMenu);
                popupMenu.inflate(R.menu.menu_analysis_app_alert);
                // Each menu item is shown or enabled by the alert's process type. For example, a
                // PROCESS_SYSTEM alert shows app details but hides open and control panel.
                popupMenu.getMenu().findItem(R.id.action_open).setVisible(alert.info.key.type.isUserApp);
                popupMenu.getMenu().findItem(R.id.action_app_details).setVisible(
                        alert.info.key.type == ProcessType.PROCESS_APP
                                || alert.info.key.type == ProcessType.PROCESS_SYSTEM
                                || alert.info.key.type == ProcessType.PROCESS_SHARED_USER_ID);
                popupMenu.getMenu().findItem(R.id.action_control_panel).setVisible(
                        alert.info.key.type == ProcessType.PROCESS_APP
                        || alert.info.key.type == ProcessType.PROCESS_SHARED_USER_ID);
                // The kill item appears only when the preference allows it. It is enabled only for
                // PROCESS_APP or PROCESS_SHARED_USER_ID alerts that are not background-only;
                // otherwise it shows disabled.
                if (preferences.isKillProcessEnabled()) {
                    popupMenu.getMenu().findItem(R.id.action_kill_process).setEnabled(
                        !alert.info.isBackgroundOnly()
                            && ((alert.info.key.type == ProcessType.PROCESS_APP)
                            || (alert.info.key.type == ProcessType.PROCESS_SHARED_USER_ID))
                    );
                } else {
                    popupMenu.getMenu().findItem(R.id.action_kill_process).setVisible(false);
                }
                // Each handled item returns true. Any other id returns false so the menu does not
                // consume it.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_app_details:
                                showHistory();
                                return true;
                            case R.id.action_control_panel:
                                showControlPanel();
                                return true;
                            case R.id.action_kill_process:
                                killProcess();
                                return true;
                            case R.id.action_open:
                                openProcess();
                                return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        actionContainer.addView(overflowButton);

        // Starts hidden and empty. setDetailExpanded fills it on the first expansion after each
        // bind().
        detailContainer = new LinearLayout(getContext());
        detailContainer.setClipToPadding(false);
        ViewCompat.setElevation(detailContainer, 5f);
        detailContainer.setBackgroundColor(resources.getColor(R.color.analysis_description));
        detailContainer.setOrientation(LinearLayout.VERTICAL);
        detailContainer.setPadding(spaceSize * 2, spaceSize, spaceSize * 2, spaceSize);
        detailContainer.setVisibility(GONE);
        layoutParams = LayoutHelper.createLinearLayoutParams(true, false);
        layoutParams.bottomMargin = spaceSize;
        detailContainer.setLayoutParams(layoutParams);
        addView(detailContainer);
    }

    /**
     * Builds a dialog with a pie and a legend that break the score into battery, wake and CPU
     * rates. It uses the bound alert, so it expects bind() to have run.
     */
    private void showScoreDetail() {
        Context context = getContext();
        int space = LayoutHelper.dpToPixels(context, 8);

        LinearLayout breakdown = new LinearLayout(context);
        breakdown.setPadding(resources.getDimensionPixelSize(R.dimen.dialog_view_padding_left),
                resources.getDimensionPixelSize(R.dimen.dialog_view_padding_top),
                resources.getDimensionPixelSize(R.dimen.dialog_view_padding_right),
                resources.getDimensionPixelSize(R.dimen.dialog_view_padding_bottom));
        // The value is raw pixels, not a dp conversion like the other sizes here.
        breakdown.setMinimumWidth(240);

        PieMeter pie = new PieMeter(context);
        pie.setSize(LayoutHelper.dpToPixels(context, 112));
        pie.setInsideRadiusPercent(20);
        pie.setInsideTextSize(32f);
        pie.setInsideTextTypeface(TextSpans.thinTypeface);
        pie.setInsideText(FormatUtils.formatFloat(alert.info.getScore()));
        LinearLayout.LayoutParams layoutParams = LayoutHelper.createWeightedLinearLayoutParams(true, false, 1);
        layoutParams.rightMargin = space;
        layoutParams.leftMargin = space;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        pie.setLayoutParams(layoutParams);
        breakdown.addView(pie);

        Legend legend = new Legend(context);
        layoutParams = LayoutHelper.createWeightedLinearLayoutParams(true, false, 1);
        layoutParams.rightMargin = space;
        layoutParams.leftMargin = space;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        legend.setLayoutParams(layoutParams);
        breakdown.addView(legend);

        // Index order ties each value to a color and a name: 0 battery, 1 wake, 2 CPU. Each name
        // also embeds its formatted value.
        float[] values = new float[]{
                alert.info.getBatteryRate(),
                alert.info.getWakeRate(),
                alert.info.getCpuRate()};
        int[] colors = new int[]{
            resources.getColor(R.color.meter_processor_app_1),
            resources.getColor(R.color.meter_processor_app_3),
            resources.getColor(R.color.meter_processor_app_5)};
        String[] names = new String[]{
                resources.getString(R.string.analysis_score_detail_power, FormatUtils.formatFloat(values[0])),
                resources.getString(R.string.analysis_score_detail_wake, FormatUtils.formatFloat(values[1])),
                resources.getString(R.string.analysis_score_detail_cpu, FormatUtils.formatFloat(values[2]))};

        pie.setValues(values);
        pie.setColors(colors);
        legend.setValues(values);
        legend.setColors(colors);
        legend.setNames(names);

        // A null listener on the negative button just lets it dismiss the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        alertDialogBuilder.setTitle(R.string.analysis_score_detail_title
        ).setView(breakdown
        ).setNegativeButton(R.string.generic_close, null
        ).create().show();
    }

    /**
     * Fast path with no locking. Because legendModelBasic is assigned last in createLegendModels,
     * a non-null value here means the full model is set too.
     */
    private static void ensureLegendModels(Resources resources) {
        if (legendModelBasic != null) {
            return;
        }
        createLegendModels(resources);
    }

    /**
     * Both models list the same first three swatches in the same order. The full model adds a
     * foreground entry for alerts that carry overrideData.
     */
    private static synchronized void createLegendModels(Resources resources) {
        SwatchLegendLayout.SimpleSwatchModel legendModel = new SwatchLegendLayout.SimpleSwatchModel();
        legendModel.add(resources.getColor(R.color.analysis_plot_app), resources.getString(R.string.history_legend_this_item));
        legendModel.add(resources.getColor(R.color.analysis_plot_app_other), resources.getString(R.string.history_legend_other_items));
        legendModel.add(resources.getColor(R.color.meter_display_flat_on), resources.getString(R.string.history_legend_display_on));
        legendModel.add(resources.getColor(R.color.meter_foreground_usage_flat_on), resources.getString(R.string.history_legend_foreground));
        // The full model is published first and the basic model last, which the null check in
        // ensureLegendModels relies on.
        legendModelFull = legendModel;
        legendModel = new SwatchLegendLayout.SimpleSwatchModel();
        legendModel.add(resources.getColor(R.color.analysis_plot_app), resources.getString(R.string.history_legend_this_item));
        legendModel.add(resources.getColor(R.color.analysis_plot_app_other), resources.getString(R.string.history_legend_other_items));
        legendModel.add(resources.getColor(R.color.meter_display_flat_on), resources.getString(R.string.history_legend_display_on));
        legendModelBasic = legendModel;
    }

    /**
     * Only app and shared-user-id alerts can be opened. A shared-user-id alert opens a chooser
     * dialog, and only when a registry was bound.
     */
    private void openProcess() {
        Context context = getContext();
        switch (alert.info.key.type) {
            case PROCESS_APP:
                AppLauncher.launchApp(getContext(), alert.info.key.packageName);
                break;
            case PROCESS_SHARED_USER_ID:
                if (packageRegistry != null) {
                    ShareGroupDialog.showOpenDialog(context, alert.info.key.packageName, packageRegistry);
                }
                break;
        }
    }

    /**
     * For PROCESS_APP and PROCESS_SYSTEM it opens the history activity; only apps use group scope.
     * Shared user ids get a details dialog with no time range instead. Any other type does
     * nothing.
     */
    private void showHistory() {
        Context context = getContext();
        String packageName = null;
        boolean groupScope = false;
        switch (alert.info.key.type) {
            case PROCESS_APP:
                packageName = alert.info.key.packageName;
                groupScope = true;
                break;
            case PROCESS_SHARED_USER_ID:
                if (packageRegistry != null) {
                    ShareGroupDialog.showDetailsDialog(context, alert.info.key.packageName, packageRegistry, (LongRange) null);
                }
                return;
            case PROCESS_SYSTEM:
                packageName = alert.info.key.packageName;
                groupScope = false;
                break;
            default:
                return;
        }
        // The -1 and 0 arguments are the same fixed values used for every history launch from this
        // view.
        AppLauncher.startAppActivity(context, packageName, -1, groupScope, AppConstants.EventType.HISTORY, null, 0);
    }

    /**
     * Opens system app details for a plain app, or a per-member dialog for a shared user id. Other
     * types do nothing.
     */
    private void showControlPanel() {
        Context context = getContext();
        switch (alert.info.key.type) {
            case PROCESS_APP:
                ProcessActions.openAppDetails(context, alert.info.key.packageName);
                break;
            case PROCESS_SHARED_USER_ID:
                if (packageRegistry != null) {
                    ShareGroupDialog.showControlPanelDialog(context, alert.info.key.packageName, packageRegistry);
                }
                break;
        }
    }

    /**
     * Passes this view to the kill dialogs, the same way the stop button passes it to
     * stopProcesses.
     */
    private void killProcess() {
        Context context = getContext();
        switch (alert.info.key.type) {
            case PROCESS_APP:
                ProcessActions.showKillDialog(context, alert.info.key.packageName, -1, true, this);
                break;
            case PROCESS_SHARED_USER_ID:
                if (packageRegistry != null) {
                    ShareGroupDialog.showKillDialog(context, alert.info.key.packageName, packageRegistry, this);
                }
                break;
        }
    }

    /**
     * Adds one TextView to detailContainer. setDetailExpanded calls it only when the container is
     * empty, which keeps the text from being duplicated.
     */
    private void populateDetail() {
        if (alert == null) {
            return;
        }
        TextView textView;
        // A curated description wins. Per-type text is used only when none exists or its
        // alertResId is 0.
        if (description == null || description.alertResId == 0) {
            textView = new TextView(getContext());
            switch (alert.info.key.type) {
                case PROCESS_APP:
                    // The system-package check picks between two wordings, both formatted with the
                    // alert label.
                    int markupId = packageRegistry.isSystemPackage(alert.info.key.packageName)
                            ? R.string.analysis_alert_process_description_basic_system_format
                            : R.string.analysis_alert_process_description_basic_user_format;
                    textView.setText(resources.getString(markupId, alert.label));
                    break;
                case PROCESS_SHARED_USER_ID:
                    // The process count goes in as a string. For example, three grouped processes
                    // insert "3".
                    textView.setText(resources.getString(R.string.analysis_alert_process_description_shared_uid_format,
                            alert.label, String.valueOf(alert.processes.size())));
                    break;
                case PROCESS_SYSTEM:
                    textView.setText(resources.getString(
                            R.string.analysis_alert_process_description_basic_process_format, alert.label));
                    break;
                case PROCESS_SYSTEM_UID:
                    textView.setText(R.string.analysis_alert_process_description_system_uid);
                    break;
                // A key with no matching PowerCategory leaves the text empty.
                case POWER_RESOURCE:
                    PowerCategory powerCategory = PowerCategory.fromKey(alert.info.key);
                    if (powerCategory == null) {
                        textView.setText(null);
                    } else {
                        textView.setText(powerCategory.descRes);
                    }
                    break;
                default:
                    textView.setText(null);
                    break;
            }
        } else {
            textView = new TextView(getContext());
            textView.setText(description.alertResId);
        }
        detailContainer.addView(textView);
    }

    /**
     * Applies a state change only. On expansion it shows the panel, swaps the icon, fills the text
     * when the panel is empty, and then notifies the listener.
     */
    public void setDetailExpanded(boolean expanded) {
        if (this.detailExpanded == expanded) {
            return;
        }
        this.detailExpanded = expanded;
        detailButton.setText(R.string.analysis_action_alert_detail);

        if (expanded) {
            detailContainer.setVisibility(VISIBLE);
            detailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
            if (detailContainer.getChildCount() == 0) {
                populateDetail();
            }
            if (expandListener != null) {
                expandListener.onExpand(this);
            }
        } else {
            // Collapsing only hides the panel. Its text is kept for the next expansion.
            detailContainer.setVisibility(GONE);
            detailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
        }
    }

    private void toggleDetail() {
        setDetailExpanded(!detailExpanded);
    }

    public void setOnExpandListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    /**
     * Takes two cumulative percentages and turns them into three slices. For example, bottom 12
     * and top 30 give {12, 18, 70}. If top is below bottom, the middle slice clamps to 0: bottom
     * 40 and top 30 give {40, 0, 60}. The center text shows bottom with one decimal and a percent
     * sign.
     */
    public void setPieValues(float bottom, float top) {
        top = Math.max(0f, top - bottom);
        pieIndicator.setValues(new float[]{bottom, top, 100f - bottom - top});
        pieIndicator.setInsideText(FormatUtils.formatDecimalOne(bottom) + "%");
    }

    /**
     * Fills the view from an alert and stores the alert and registry for the handlers. The history
     * argument feeds only the cell and Wi-Fi signal plots. usageColumnPlotSource is used for the
     * bottom strip when the alert has no overrideData.
     */
    public void bind(
            ProcessAlert alert,
            PackageRegistry packageRegistry,
            HistorySeries history,
            ProcessPlotSource usageColumnPlotSource) {
        Context context = getContext();
        int spacingSize = LayoutHelper.dpToPixels(context, 8);

        this.alert = alert;
        this.packageRegistry = packageRegistry;
        description = ProcessDescriptions.getDescription(context, alert.info.key);

        StringBuilder descriptionBuffer = new StringBuilder();

        int descriptionResId;
        // A score of 100 or more selects the plain wording; anything lower selects the "_low"
        // wording. Each is then split by whether the alert is background-only.
        if (alert.info.getScore() >= 100f) {
            descriptionResId = alert.info.isBackgroundOnly()
                    ? R.string.analysis_alert_process_description_inactive :
                    R.string.analysis_alert_process_description_active;
        } else {
            descriptionResId = alert.info.isBackgroundOnly()
                    ? R.string.analysis_alert_process_description_inactive_low :
                    R.string.analysis_alert_process_description_active_low;
        }
        descriptionBuffer.append(resources.getString(descriptionResId, alert.label));

        // Screen and background shares are appended only for user-app types. A negative value
        // means unknown, and that part is skipped.
        if (alert.info.key.type.isUserApp) {
            float screenUsage = alert.info.getCoverage();

            if (screenUsage >= 0) {
                // Rounds the fraction to the nearest tenth and shows it as a whole percent. For
                // example, 0.46 becomes 4.6, which rounds to 5 and shows 50.
                int percent = (Math.round(screenUsage * 10) * 10);
                descriptionBuffer.append("  ");
                descriptionBuffer.append(resources.getString(R.string.analysis_alert_process_screen_usage, percent));
            }

            // A negative foreground ratio becomes -1, so the check below skips it. Otherwise the
            // background share is the remainder: 0.73 gives 0.27, which rounds to 3 and shows 30.
            float backgroundUsage = alert.info.getForegroundRatio() < 0 ? -1 : 1 - alert.info.getForegroundRatio();

            if (backgroundUsage >= 0) {
                int percent = (Math.round(backgroundUsage * 10) * 10);
                descriptionBuffer.append("  ");
                descriptionBuffer.append(resources.getString(R.string.analysis_alert_process_background_usage, percent));
            }
        }

        summaryText.setText(descriptionBuffer);

        // INVISIBLE keeps the pie's space, so the row layout does not shift between alerts. The
        // pie is hidden when there are no processes or the alert is background-only.
        if (alert.processes.size() == 0 || alert.info.isBackgroundOnly()) {
            pieIndicator.setVisibility(INVISIBLE);
        } else {
            // PROCESS_SYSTEM alerts check the all-process scope and every other type checks the
            // app scope. The pie is visible only when that feature level has its trial flag set.
            License.ProcessDataScope scope = (alert.info.key.type == ProcessType.PROCESS_SYSTEM)
                    ? License.ProcessDataScope.ALL_PROCESS_DATA : License.ProcessDataScope.APP_PROCESS_DATA;
            int visibility = License.getFeatureLevel(context, scope).trial ? VISIBLE : INVISIBLE;
            pieIndicator.setVisibility(visibility);
        }

        icon.setImageDrawable(alert.icon);

        CardView cardView;
        ColumnPlot plotView;

        // Each optional card holds one column plot eight units tall, with a bottom margin of half
        // a unit. Cards are added in order: usage, power, wake lock, then the cell or Wi-Fi signal
        // plot, which is chosen by key.
        if (alert.usageData != null) {
            cardView = new CardView(context, null, R.attr.cardEmbedStyle);
            cardView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true,
                    0, 0, 0, spacingSize / 2));
            plotContainer.addView(cardView);

            plotView = new ColumnPlot(getContext());
            plotView.setTitle(R.string.historychart_usage);
            plotView.setXAxis(DefaultPlotStyle.INSTANCE);
            plotView.setYAxis(PercentDataSource.createBasicPercentAxis(getContext()));
            plotView.setHeight(spacingSize * 8);
            plotView.setData(alert.usageData);
            cardView.addView(plotView);
        }

        if (alert.powerData != null) {
            cardView = new CardView(context, null, R.attr.cardEmbedStyle);
            cardView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true,
                    0, 0, 0, spacingSize / 2));
            plotContainer.addView(cardView);

            plotView = new ColumnPlot(getContext());
            plotView.setTitle(R.string.historychart_power_use);
            plotView.setXAxis(DefaultPlotStyle.INSTANCE);
            plotView.setYAxis(CurrentDataSource.createShortCurrentAxis(getContext()));
            plotView.setHeight(spacingSize * 8);
            plotView.setData(alert.powerData);
            cardView.addView(plotView);
        }

        if (alert.wakeLockData != null) {
            cardView = new CardView(context, null, R.attr.cardEmbedStyle);
            cardView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true,
                    0, 0, 0, spacingSize / 2));
            plotContainer.addView(cardView);

            plotView = new ColumnPlot(getContext());
            plotView.setTitle(R.string.historychart_wake_lock);
            plotView.setXAxis(DefaultPlotStyle.INSTANCE);
            plotView.setYAxis(ChargeDataSource.createShortChargeAxis(getContext()));
            plotView.setHeight(spacingSize * 8);
            plotView.setData(alert.wakeLockData);
            cardView.addView(plotView);
        }

        // Compares against the category key with equals, so the signal plot appears only for that
        // exact key.
        if (PowerCategory.CELL.key.equals(alert.info.key)) {
            cardView = new CardView(context, null, R.attr.cardEmbedStyle);
            cardView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true,
                    0, 0, 0, spacingSize / 2));
            plotContainer.addView(cardView);

            plotView = new ColumnPlot(getContext());
            plotView.setTitle(R.string.historychart_cell_signal);
            plotView.setXAxis(DefaultPlotStyle.INSTANCE);
            plotView.setYAxis(SignalPlotSource.createLegend(getContext()));
            plotView.setHeight(spacingSize * 8);
            plotView.setData(new SignalPlotSource(history, MeterColors.getInstance(context)));
            cardView.addView(plotView);
        }

        if (PowerCategory.WIFI.key.equals(alert.info.key)) {
            cardView = new CardView(context, null, R.attr.cardEmbedStyle);
            cardView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true,
                    0, 0, 0, spacingSize / 2));
            plotContainer.addView(cardView);

            plotView = new ColumnPlot(getContext());
            plotView.setTitle(R.string.historychart_wifi_signal);
            plotView.setXAxis(DefaultPlotStyle.INSTANCE);
            plotView.setYAxis(SignalStrengthDataSource.createSignalAxis(getContext()));
            plotView.setHeight(spacingSize * 8);
            plotView.setData(new SignalStrengthDataSource(history, MeterColors.getInstance(context)));
            cardView.addView(plotView);
        }

        // The final strip is always added: a plot one unit tall with no title or Y axis, followed
        // by a two-hour X-axis label row.
        cardView = new CardView(context, null, R.attr.cardEmbedStyle);
        cardView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true,
                0, 0, 0, spacingSize / 2));
        plotContainer.addView(cardView);

        plotView = new ColumnPlot(getContext());
        plotView.setXAxis(DefaultPlotStyle.INSTANCE);
        plotView.setHeight(spacingSize);
        // The alert's overrideData, when present, replaces the shared usage source. The legend
        // below switches to the full model in the same case.
        plotView.setData(alert.overrideData != null ? alert.overrideData : usageColumnPlotSource);
        cardView.addView(plotView);

        TwoHourXAxisLabelView twoHourXAxis = new TwoHourXAxisLabelView(getContext());
        plotContainer.addView(twoHourXAxis);

        legendView.setModel(alert.overrideData == null ? legendModelBasic : legendModelFull);

        // The shown number is truncated toward zero, so 99.9 shows as 99. The color uses the
        // untruncated score: 100 or more is high, 50 or more is medium, anything else is low.
        scoreText.setText(String.valueOf((int) alert.info.getScore()));
        if (alert.info.getScore() >= 100f) {
            scoreText.setBackgroundColor(resources.getColor(R.color.analysis_score_high));
        } else if (alert.info.getScore() >= 50f) {
            scoreText.setBackgroundColor(resources.getColor(R.color.analysis_score_medium));
        } else {
            scoreText.setBackgroundColor(resources.getColor(R.color.analysis_score_low));
        }
        // INVISIBLE rather than GONE, so the overflow button keeps its place in the action row.
        stopButton.setVisibility(alert.info.key.type.isUserApp ? VISIBLE : INVISIBLE);

        // Clearing the old alert's detail text means the next expansion calls populateDetail for
        // the newly bound alert.
        detailContainer.removeAllViews();
    }
}
