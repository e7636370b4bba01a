/*
 * A live-status card for the processor. It always has a clock pie and a load plot with a load
 * meter over it. When overall process data is licensed, it adds a combined usage pie with a
 * legend, one small pie per core and a usage history plot. A frequency plot is added when
 * frequency can be read. The constructor creates only the views that apply and leaves the others
 * null. updateProcessorStatus reads the per-core stats from CpuInfo.usageTracker, fills the pies
 * and invalidates the plots so they redraw from their history data.
 */
package nextapp.sp.ui.live;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import nextapp.sp.AppPreferences;
import nextapp.sp.License;
import nextapp.sp.hardware.CpuFrequencyMonitor;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ListHeightHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.pref.LoadBaselineDialog;
import nextapp.sp.ui.view.meter.ColumnPlot;
import nextapp.sp.ui.view.meter.PieIndicator;
import nextapp.sp.ui.view.meter.PieMeterWithLegend;
import nextapp.sp.ui.view.process.ActivityCard;
import nextapp.sp.ui.view.process.BaselineHistoryData;
import nextapp.sp.ui.view.process.LoadMeter;
import nextapp.sp.ui.view.process.ProcessorHistoryData;
import nextapp.sp.ui.view.process.ScaledHistoryData;
import nextapp.sp.util.ColorUtils;
import nextapp.sp.util.FormatUtils;

public class ProcessorStatusView extends ActivityCard {

    private final ClockPieMeter clockMeter;
    private final PieIndicator[] coreIndicators;
    private final ColumnPlot frequencyPlot;
    private final ColumnPlot loadPlot;
    private final LoadMeter loadMeter;
    private final PieMeterWithLegend processorMeter;
    private final ColumnPlot usagePlot;
    private final int[] offColors;
    private final int[] pieColors;

    public ProcessorStatusView(final Context context) {
        this(context, null);
    }

    public ProcessorStatusView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        AppPreferences ap = AppPreferences.from(context);
        boolean processAvailable = License.getFeatureLevel(context, License.ProcessDataScope.OVERALL_DATA).available;

        int unusedColor = resources.getColor(nextapp.sp.R.color.meter_generic_unused);
        int unusedColorSecondary = ColorUtils.blendColors(unusedColor, Color.WHITE, 0.2f, false);

        // The slice order is system, user, nice, idle. It must match the legend names below and
        // the chartValues and totalUsage indexes used in updateProcessorStatus.
        pieColors = new int[]{0xFF388E3C, 0xFF4CAF50, 0xFF81C784, unusedColor};
        // Alternating unused shades, so an offline core shows four equal slices that can still be
        // told apart.
        offColors = new int[]{unusedColor, unusedColorSecondary, unusedColor, unusedColorSecondary};

        titleView.setText(nextapp.sp.R.string.live_status_section_processor);

        LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams llParams = LayoutHelper.createLinearLayoutParams(false, false);
        llParams.gravity = Gravity.CENTER_HORIZONTAL;
        row.setLayoutParams(llParams);
        contentView.addView(row);

        clockMeter = new ClockPieMeter(context);
        llParams = LayoutHelper.createLinearLayoutParams(false, false);
        llParams.gravity = Gravity.BOTTOM;
        clockMeter.setLayoutParams(llParams);
        row.addView(clockMeter);

        if (processAvailable) {
            processorMeter = new PieMeterWithLegend(context);
            processorMeter.setPieMeterSize(LayoutHelper.dpToPixels(context, 96));
            processorMeter.setPieMeterThickness(margin * 3 / 2);
            processorMeter.setColorsAndNames(pieColors, new String[]{
                    resources.getString(nextapp.sp.R.string.live_status_processor_system),
                    resources.getString(nextapp.sp.R.string.live_status_processor_user),
                    resources.getString(nextapp.sp.R.string.live_status_processor_nice),
                    resources.getString(nextapp.sp.R.string.live_status_processor_idle)
            });
            processorMeter.setPieMeterInsideTextSize(24);
            processorMeter.setPieMeterInsideTextTypeface(TextSpans.thinTypeface);
            llParams = LayoutHelper.createLinearLayoutParams(false, false);
            android.support.v4.view.MarginLayoutParamsCompat.setMarginStart(llParams, margin * 2);
            processorMeter.setLayoutParams(llParams);
            row.addView(processorMeter);

            // Number of core indicators per row.
            int columnMax;
            // Picks 5, 4 or 3 per row when it divides cpuCount, checking 5 first, so rows fill
            // evenly. For example, 8 cores give 4 per row, 6 give 3 and 10 give 5. A count such as
            // 7 falls back to 4, giving rows of 4 and 3.
            if (CpuInfo.cpuCount % 5 == 0) {
                columnMax = 5;
            } else if (CpuInfo.cpuCount % 4 == 0) {
                columnMax = 4;
            } else if (CpuInfo.cpuCount % 3 == 0) {
                columnMax = 3;
            } else {
                columnMax = 4;
            }

            coreIndicators = new PieIndicator[CpuInfo.cpuCount];
            LinearLayout coreRow = null;
            for (int i = 0; i < CpuInfo.cpuCount; i++) {

                // A new row starts at index 0 and at every multiple of columnMax.
                if (coreRow == null || i % columnMax == 0) {
                    coreRow = new LinearLayout(context);
                    llParams = LayoutHelper.createLinearLayoutParamsTopMargin(false, margin);
                    llParams.gravity = Gravity.CENTER_HORIZONTAL;
                    coreRow.setLayoutParams(llParams);
                    contentView.addView(coreRow);
                }
                coreIndicators[i] = new PieIndicator(context);
                coreIndicators[i].setPieColors(pieColors);
                coreIndicators[i].setLabelText(String.valueOf((i + 1)));
                coreIndicators[i].setPadding(margin, 0, margin, 0);
                coreIndicators[i].setThickness(margin);
                coreRow.addView(coreIndicators[i]);
            }

            usagePlot = new ColumnPlot(context);
            usagePlot.addGuideLine(0f);
            usagePlot.addGuideLine(0.25f);
            usagePlot.addGuideLine(0.5f);
            usagePlot.addGuideLine(0.75f);
            usagePlot.addGuideLine(1f);
            // The labels put 100% at position 0 and 50% at 0.5. The frequency plot below follows
            // the same layout, with maxFreqMhz at 0 and minFreqMhz at 0.75.
            usagePlot.addTickLabel(0, "100%");
            usagePlot.addTick(0.25f);
            usagePlot.addTickLabel(0.5f, "50%");
            usagePlot.addTick(0.75f);
            usagePlot.addTick(1f);
            usagePlot.setData(new ProcessorHistoryData(ListHeightHelper.getListItemHeight(resources)));
            usagePlot.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, margin));
            contentView.addView(usagePlot);

        } else {
            coreIndicators = null;
            processorMeter = null;
            usagePlot = null;
        }

        if (CpuInfo.monitor.isFrequencyAvailable()) {
            // With no process section above it, the frequency plot takes three margins of top
            // space so it stands apart from the clock row.
            int plotTopMargin = processAvailable ? margin : margin * 3;
            frequencyPlot = new ColumnPlot(context);
            frequencyPlot.addGuideLine(0f);
            frequencyPlot.addGuideLine(0.25f);
            frequencyPlot.addGuideLine(0.5f);
            frequencyPlot.addGuideLine(0.75f);
            frequencyPlot.addGuideLine(1f);
            frequencyPlot.addTickLabel(0, CpuFrequencyMonitor.maxFreqMhz + "MHz");
            frequencyPlot.addTick(0.25f);
            frequencyPlot.addTick(0.5f);
            frequencyPlot.addTickLabel(0.75f, CpuFrequencyMonitor.minFreqMhz + "MHz");
            frequencyPlot.addTick(1f);
            frequencyPlot.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, plotTopMargin));
            frequencyPlot.setData(new ScaledHistoryData(ListHeightHelper.getListItemHeight(resources)));
            contentView.addView(frequencyPlot);
        } else {
            frequencyPlot = null;
        }

        FrameLayout loadRow = new FrameLayout(context);
        loadRow.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, margin));
        contentView.addView(loadRow);

        // The stored baseline is used by both the plot data and the meter, so the two start out
        // matching.
        int loadBaseline = ap.getSystemLoadBaseline();

        loadPlot = new ColumnPlot(context);
        loadPlot.addGuideLine(0f);
        loadPlot.addGuideLine(0.25f);
        loadPlot.addGuideLine(0.5f);
        loadPlot.addGuideLine(0.75f);
        loadPlot.addGuideLine(1f);
        loadPlot.addTick(0);
        loadPlot.addTickLabel(0.2f, "4");
        loadPlot.addTick(0.4f);
        loadPlot.addTickLabel(0.6f, "2");
        loadPlot.addTick(0.8f);
        loadPlot.addTick(1f);
        loadPlot.setData(new BaselineHistoryData(ListHeightHelper.getListItemHeight(resources), loadBaseline));
        loadRow.addView(loadPlot);

        loadMeter = new LoadMeter(context);
        loadMeter.applyShadow();
        // When a new baseline is set through the meter, the plot gets a fresh BaselineHistoryData
        // built with that baseline, keeping the plot in line with the meter.
        loadMeter.setBaselineAdjustmentEnabled(new LoadBaselineDialog.BaselineListener() {
            @Override
            public void onBaselineSet(int baseline) {
                loadPlot.setData(new BaselineHistoryData(ListHeightHelper.getListItemHeight(resources), baseline));
            }
        });
        loadMeter.setBaseline(loadBaseline);
        FrameLayout.LayoutParams flParams = LayoutHelper.createFrameLayoutParams(false, false);
        flParams.gravity = Gravity.CENTER;
        loadMeter.setLayoutParams(flParams);
        loadRow.addView(loadMeter);
    }

    public void updateProcessorStatus() {
        // Indexes follow pieColors: system, user, nice, idle. Summing over cores keeps each slice
        // of the combined pie in proportion across all cores.
        float[] totalUsage = new float[4];
        float combinedProcessorUsage = 0f;

        if (coreIndicators != null) {
            for (int c = 0; c < coreIndicators.length; c++) {
                // Per-core loads are in tenths of a percent.
                boolean online = CpuInfo.usageTracker.coreStats[c].sampled;
                float system = CpuInfo.usageTracker.coreStats[c].systemLoad / 10f;
                float user = CpuInfo.usageTracker.coreStats[c].userLoad / 10f;
                float nice = CpuInfo.usageTracker.coreStats[c].niceLoad / 10f;
                // For example, loads of 125, 300 and 5 tenths give 12.5 + 30 + 0.5 = 43% usage and
                // 57% idle. Usage is added to the combined figure even when the core is offline.
                float usage = system + user + nice;

                combinedProcessorUsage += usage;

                String indicatorText;
                if (online) {
                    float idle = 100 - usage;
                    float[] chartValues = new float[4];
                    chartValues[0] = system;
                    chartValues[1] = user;
                    chartValues[2] = nice;
                    chartValues[3] = idle;

                    totalUsage[0] += system;
                    totalUsage[1] += user;
                    totalUsage[2] += nice;
                    totalUsage[3] += idle;

                    coreIndicators[c].setPieColors(pieColors);
                    coreIndicators[c].setValues(chartValues);
                    indicatorText = ((int) usage) + "%";
                } else {
                    // An offline core counts as fully idle in the combined pie and is drawn with
                    // the off colors and equal slices.
                    totalUsage[3] += 100;
                    float[] offValues = {1, 1, 1, 1};
                    coreIndicators[c].setPieColors(offColors);
                    coreIndicators[c].setValues(offValues);
                    indicatorText = resources.getString(nextapp.sp.R.string.live_status_processor_off);
                }
                coreIndicators[c].setStatusText(indicatorText);
            }
            // Averages over all cores, offline ones included. For example, cores at 40% and 0%
            // give 20%.
            combinedProcessorUsage /= coreIndicators.length;
        }

        if (processorMeter != null) {
            processorMeter.setValues(totalUsage);
            processorMeter.setPieMeterInsideText(FormatUtils.formatFloat(combinedProcessorUsage) + "%");
        }

        if (clockMeter != null) {
            clockMeter.updateReading();
        }

        // The load meter and load plot exist in every configuration, so they are updated without a
        // null check.
        loadMeter.updateLoadValues();

        if (usagePlot != null) {
            // invalidate only requests a redraw; each plot reads its own history data object when
            // it draws.
            usagePlot.invalidate();
        }

        loadPlot.invalidate();
        if (frequencyPlot != null) {
            frequencyPlot.invalidate();
        }
    }
}
