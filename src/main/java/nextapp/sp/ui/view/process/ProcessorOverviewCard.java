/*
 * Overview card for CPU use, made of a pie meter with a percentage in the middle, a legend, a
 * clock pie meter and a column plot of overall load history. updateData turns a process list into
 * pie slices and legend entries. These are either the top three processes or one tracked process
 * when a target pid is set, plus other, self and idle shares. Each result is stored as lastColors
 * and lastValues, so reset can restore it after a sweep animation, which drives the pie with fixed
 * proportions and the plot with a wave model for a time. During a sweep, updateData still records
 * results but leaves the pie alone.
 */
package nextapp.sp.ui.view.process;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.Keep;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process2.ProcessEntry;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ListHeightHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.live.ClockPieMeter;
import nextapp.sp.ui.view.meter.ColumnPlot;
import nextapp.sp.ui.view.meter.Legend;
import nextapp.sp.ui.view.meter.PieMeter;
import nextapp.sp.util.FormatUtils;

public class ProcessorOverviewCard extends CardView {
    private final ProcessorHistoryData cpuData;
    private final Resources resources = getResources();
    private final ColumnPlot historyPlot;
    private final PieMeter pieMeter;
    private final ClockPieMeter clockMeter;
    private final Legend legend;
    /**
     * Last slices computed by updateData. They start as one full unused slice, so reset shows an
     * empty ring before any data arrives.
     */
    private int[] lastColors = new int[1];
    private float[] lastValues = new float[1];
    private final int colorOther;
    private final int colorSelf;
    private final int colorUnused;
    private final int[] activityColors;
    private final WaveColumnPlot sweepData;
    /**
     * Colors for the six sweep slices, in the same order as the values built in setSweepAnimation.
     */
    private final int[] sweepColors;
    /**
     * Overall use percent from the last updateData call made without a target pid. The second half
     * of the sweep compares against it.
     */
    private float lastPercent;
    /**
     * Zero means no process is tracked, and the top three are shown instead.
     */
    private int targetPid;

    private boolean legendEnabled = true;

    private boolean sweepStarted = false;

    public ProcessorOverviewCard(Context context) {
        this(context, null);
    }

    public ProcessorOverviewCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.cardStyle);

        cpuData = new ProcessorHistoryData(ListHeightHelper.getListItemHeight(resources));
        // Sized from the history model, so the sweep covers the same number of columns.
        sweepData = new WaveColumnPlot(cpuData.getCount());

        colorOther = resources.getColor(R.color.meter_process_activity_other);
        colorSelf = resources.getColor(R.color.meter_process_activity_self);
        colorUnused = resources.getColor(R.color.meter_generic_unused);

        activityColors = new int[] {
                resources.getColor(R.color.meter_process_activity_0),
                resources.getColor(R.color.meter_process_activity_1),
                resources.getColor(R.color.meter_process_activity_2),
        };

        sweepColors = new int[6];
        sweepColors[0] = activityColors[0];
        sweepColors[1] = activityColors[1];
        sweepColors[2] = activityColors[2];
        sweepColors[3] = colorOther;
        sweepColors[4] = colorSelf;
        sweepColors[5] = colorUnused;

        lastColors[0] = colorUnused;
        lastValues[0] = 1;

        inflate(getContext(), R.layout.layout_processor_overview_card, this);
        setClipToPadding(false);

        historyPlot = (ColumnPlot) findViewById(R.id.overview_cpu_history);
        historyPlot.setData(cpuData);

        clockMeter = (ClockPieMeter) findViewById(R.id.overview_clock_pie_meter);

        pieMeter = (PieMeter) findViewById(R.id.overview_pie);
        pieMeter.setStartAngle(270);
        pieMeter.setSize(LayoutHelper.dpToPixels(context, 112));
        pieMeter.setInsideRadiusPercent(20);

        pieMeter.setInsideTextSize(32f);
        pieMeter.setInsideTextTypeface(TextSpans.thinTypeface);

        int loadValue = CpuInfo.usageTracker.overallStats.totalLoad;

        // totalLoad is in tenths of a percent, so 457 shows "45%". Zero or below shows "--%".
        pieMeter.setInsideText(loadValue > 0 ? loadValue / 10 + "%" : "--%");
        pieMeter.setColors(new int[]{colorUnused});
        pieMeter.setValues(new float[]{1f});

        legend = (Legend) findViewById(R.id.overview_legend);
        // Six is the largest slice count updateData can produce: three top processes plus other,
        // self and idle.
        legend.setItemCount(6);

        legend.setColumnCount(1);

        clockMeter.updateReading();
    }

    public void reset() {
        sweepStarted = false;

        if (lastColors != null && lastValues != null) {
            pieMeter.setColors(lastColors);
            pieMeter.setValues(lastValues);
        }

        historyPlot.setData(cpuData);
        clockMeter.updateReading();
    }

    public void updateData(List<ProcessEntry> processEntries, PackageRegistry registry) {
        float totalUsage = 0;
        float otherUsage = 0;
        float selfUsage = 0;
        float trackedApp = 0;

        // Overall load times the CPU count, on the same scale as the total below, which is 1000
        // per CPU. With 4 CPUs and a load of 250 this gives 1000 out of 4000.
        int reportedUsage = CpuInfo.usageTracker.overallStats.totalLoad * CpuInfo.cpuCount;

        List<Float> values = new ArrayList<Float>(6);
        List<String> labels = new ArrayList<String>(6);
        List<Integer> colors = new ArrayList<Integer>(6);

        int index = 0;
        for (ProcessEntry entry : processEntries) {
            totalUsage += entry.usage;
            // A tracked process always takes the first slice and activityColors[0]. index is still
            // 0 here because the top-three branch is off whenever a target pid is set.
            if (targetPid != 0 && entry.pid == targetPid) {
                labels.add(entry.labelResolved ? registry.getAppLabel(entry.label) : entry.label);
                trackedApp = entry.usage;
                values.add((float) entry.usage);
                colors.add(activityColors[index]);
                ++index;
            }

            // Self is separated out
            if (targetPid != entry.pid && AppConstants.SELF_LABEL.equals(entry.label)) {
                selfUsage = entry.usage;
            } else if (targetPid == 0 && index < 3 && entry.usage > 0) {
                labels.add(entry.labelResolved ? registry.getAppLabel(entry.label) : entry.label);
                values.add((float) entry.usage);
                colors.add(activityColors[index]);
                ++index;
            } else if (targetPid != entry.pid) {
                otherUsage += entry.usage;
            }
        }

        // Usage not accounted for by the listed processes is counted as other.
        float usedTotal = reportedUsage;
        // Example: a reported 1000 and a listed 700 add 300 to other. If the listed processes
        // exceed the reported figure, their sum becomes the used total instead.
        if (totalUsage < usedTotal) {
            otherUsage += usedTotal - totalUsage;
        } else {
            usedTotal = totalUsage;
        }

        if (otherUsage > 0) {
            values.add(otherUsage);
            labels.add(resources.getString(R.string.process_other_group));
            colors.add(colorOther);
        }

        if (selfUsage > 0) {
            values.add(selfUsage);
            labels.add(resources.getString(R.string.process_self));
            colors.add(colorSelf);
        }

        // Full capacity is 1000 per CPU, and idle is whatever remains: 4000 less 1000 gives 3000.
        // Idle is left out when nothing remains.
        float total = CpuInfo.cpuCount * 1000f;
        float idleUsage = total - usedTotal;
        if (idleUsage > 0) {
            values.add(idleUsage);
            labels.add(resources.getString(R.string.process_idle));
            colors.add(colorUnused);
        }

        // The three lists always grow together, so they have equal length and copy into matching
        // arrays for the legend and the pie.
        float[] valuesArray = new float[values.size()];
        int[] colorsArray = new int[values.size()];
        String[] labelsArray = new String[values.size()];
        for (int i = 0; i < valuesArray.length; ++i) {
            labelsArray[i] = labels.get(i);
            colorsArray[i] = colors.get(i);
            valuesArray[i] = values.get(i);
        }

        if (targetPid == 0) {
            // Capped at 100; 1000 used out of 4000 gives 25.
            lastPercent = Math.min(100f, usedTotal * 100f / total);
            pieMeter.setInsideText(new StringBuilder().append(FormatUtils.formatFloat(lastPercent)).append("%").toString());
        } else {
            // Tracked usage per CPU as a percent: 300 on 2 CPUs gives 15.0.
            float percent = Math.min(100, trackedApp / 10f / CpuInfo.cpuCount);
            pieMeter.setInsideText(
                    new StringBuilder().append(FormatUtils.formatDecimalOne(percent)).append("%").toString());
        }

        // While the legend is disabled it keeps whatever it last showed.
        if (legendEnabled) {
            legend.setValues(valuesArray);
            legend.setColors(colorsArray);
            legend.setNames(labelsArray);
        }

        // During a sweep the pie keeps animating, but the new slices are still saved below so
        // reset shows them.
        if (!sweepStarted) {
            pieMeter.setColors(colorsArray);
            pieMeter.setValues(valuesArray);
        }

        lastColors = colorsArray;
        lastValues = valuesArray;

        clockMeter.updateReading();

        historyPlot.invalidate();
    }

    public void setHistoryEnabled(boolean historyEnabled) {
        // INVISIBLE keeps the plot's layout space, so the card does not change size.
        historyPlot.setVisibility(historyEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLegendEnabled(boolean legendEnabled) {
        this.legendEnabled = legendEnabled;
    }

    @Keep
    public void setSweepAnimation(float value) {
        if (value < 0.5f) {
            if (!sweepStarted) {
                sweepStarted = true;

                historyPlot.setData(sweepData);
            }

            final float fraction = value * 2;

            float[] values = new float[6];
            values[0] = 0.4f * fraction;
            values[1] = 0.3f * fraction;
            values[2] = 0.2f * fraction;
            values[3] = 0.1f * fraction;
            values[4] = 0f;
            values[5] = 1f - fraction;

            pieMeter.setColors(sweepColors);
            pieMeter.setValues(values);

            sweepData.decay = value;
            historyPlot.invalidate();
            clockMeter.setAnimationValue(fraction);
        } else {
            if (sweepStarted) {
                // Over the second half, fraction falls from 1 to 0. Once it drops to the last
                // measured percent, reset swaps the real slices and history back. With 30% that
                // happens at fraction 0.3, which is value 0.85. After that sweepStarted is false
                // and later calls do nothing.
                float fraction = (1f - value) * 2;
                if (lastPercent >= 100 * fraction) {
                    reset();
                } else {
                    float[] values = new float[6];
                    values[0] = 0.4f * fraction;
                    values[1] = 0.3f * fraction;
                    values[2] = 0.2f * fraction;
                    values[3] = 0.1f * fraction;
                    values[4] = 0f;
                    values[5] = 1f - fraction;

                    pieMeter.setColors(sweepColors);
                    pieMeter.setValues(values);

                    sweepData.decay = value;
                    historyPlot.invalidate();
                }
                clockMeter.setAnimationValue(fraction);
            }
        }
    }

    /**
     * The inside text is restyled in activityColors[0], the color of the tracked process's slice.
     */
    public void setTargetPid(int pid) {
        this.targetPid = pid;
        pieMeter.setInsideTextTypeface(Typeface.DEFAULT_BOLD);
        pieMeter.setInsideTextSize(20f);
        pieMeter.setInsideTextColor(activityColors[0]);
    }
}
