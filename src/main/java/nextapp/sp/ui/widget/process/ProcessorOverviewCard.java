/*
 * Shows a CPU summary card: a pie and legend that split CPU time among processes, this app, other
 * and idle, plus a clock-speed bar with text and a column plot of usage history. updateProcesses
 * rebuilds the slices from a process list and SystemStatus, stores them, and shows them in the pie
 * unless a sweep is running. setSweepAnimation runs a two-phase animation that swaps the history
 * plot to a synthetic wave and fills then drains the pie. It ends by calling restoreState, which
 * brings back the stored slices and history data. setTargetPid switches the card to highlight one
 * process.
 */
package nextapp.sp.ui.widget.process;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.process.ProcessActivity;
import nextapp.sp.process.ProcessNameResolver;
import nextapp.sp.system.SystemStatus;
import nextapp.sp.ui.meter.ColumnPlot;
import nextapp.sp.ui.meter.Legend;
import nextapp.sp.ui.meter.PieMeter;
import nextapp.sp.ui.meter.VLineMeter;
import nextapp.sp.ui.util.DensityUtil;
import nextapp.sp.ui.util.UiUtil;
import nextapp.sp.util.ColorUtil;
import nextapp.sp.util.NumberUtil;

public class ProcessorOverviewCard extends CardView {
    /**
     * Synthetic 60-column wave shown in the history plot during the sweep; setSweepAnimation
     * writes sweepProgress before each redraw.
     */
    private class SweepWaveSource extends ColumnPlot.BasePlotData {
        private float sweepProgress;

        @Override
        public float getMax() {
            return 2f;
        }

        @Override
        public float getValue(int index) {
            // Gives about one and a half sine periods across the 60 columns, and the wave shifts
            // by up to half a period as progress reaches 1.
            float x = (float) Math.sin(3d * Math.PI * index / 60d + sweepProgress * Math.PI);

            // In the second half the wave flattens and sinks: at progress 1 the amplitude is 0 and
            // the shift is -1.2, equal to getMin and getBaseline, so the columns vanish.
            float shift = sweepProgress < 0.5f ? 0f : -2.4f * (sweepProgress - 0.5f);

            x *= 1f - sweepProgress;
            x += shift;

            return x;
        }

        @Override
        public int getColor(int index, float level, float max) {
            int color = super.getColor(index, level, max);
            if (sweepProgress < 0.5f) {
                return color;
            }

            // Fades alpha through the second half, e.g. progress 0.75 gives 127 and progress 1
            // gives 0.
            int alpha = (int) (255 * (1f - sweepProgress) / 0.5f);
            return ColorUtil.withAlpha(color, alpha);
        }

        @Override
        public float getMin() {
            return -1.2f;
        }

        @Override
        public float getBaseline() {
            return -1.2f;
        }

        @Override
        public int getCount() {
            return 60;
        }
    }

    private final ColumnPlot historyPlot;
    private final VLineMeter clockMeter;
    private final TextView clockText;
    private final Legend legend;
    private final PieMeter cpuPie;

    private final SweepWaveSource sweepData = new SweepWaveSource();

    private final CpuHistoryPlotData historyData;

    /**
     * Read once at construction; zero or less leaves the meter untouched in updateClock.
     */
    private final int maxClock;

    /**
     * Overall usage as a percent of all cores, refreshed only while no target pid is set;
     * setSweepAnimation compares against it to end the drain.
     */
    private float peakPercent;
    private int targetPid;
    /**
     * Last slices built by updateProcesses, kept so restoreState can put them back after a sweep.
     */
    private int[] colors;
    private float[] values;
    private boolean sweeping;

    private final Resources resources;
    private final int otherColor;
    private final int selfColor;
    private final int unusedColor;
    private final int[] processColors;
    private final int[] sweepColors;

    public ProcessorOverviewCard(Context context) {
        this(context, null);
    }

    public ProcessorOverviewCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.cardStyle);

        maxClock = SystemStatus.cpuFrequency.getMax();

        // A single full unused slice, so a restoreState before any update shows an empty pie.
        colors = new int[1];
        values = new float[1];
        sweeping = false;
        historyData = new CpuHistoryPlotData();

        resources = getResources();
        otherColor = resources.getColor(R.color.meter_process_activity_other);
        selfColor = resources.getColor(R.color.meter_process_activity_self);
        colors[0] = unusedColor = resources.getColor(R.color.meter_generic_unused);
        processColors = new int[] {
                resources.getColor(R.color.meter_process_activity_0),
                resources.getColor(R.color.meter_process_activity_1),
                resources.getColor(R.color.meter_process_activity_2),
        };
        sweepColors = new int[] {
                processColors[0],
                processColors[1],
                processColors[2],
                otherColor,
                selfColor,
                unusedColor
        };

        values[0] = 1f;

        inflate(getContext(), R.layout.layout_process_overview_card, this);
        setClipToPadding(false);

        historyPlot = (ColumnPlot) findViewById(R.id.overview_cpu_history);
        historyPlot.setData(historyData);

        clockMeter = (VLineMeter) findViewById(R.id.overview_clock_meter);
        clockText = (TextView) findViewById(R.id.overview_clock_text);

        cpuPie = (PieMeter) findViewById(R.id.overview_pie);
        cpuPie.setStartAngle(270);
        cpuPie.setSize(DensityUtil.dpToPx(context, 112));
        cpuPie.setInsideRadiusPercent(20);

        cpuPie.setInsideTextSize(32f);
        cpuPie.setInsideTextTypeface(UiUtil.meterTypeface);

        int cpuUsage = SystemStatus.cpuUsage.total.value;
        // Usage is in tenths of a percent, e.g. 347 shows "34%"; zero or less shows "--%".
        cpuPie.setInsideText(cpuUsage > 0 ? (cpuUsage / 10) + "%" : "--%");

        cpuPie.setColors(new int[] { unusedColor });
        cpuPie.setValues(new float[] { 1f });

        legend = (Legend) findViewById(R.id.overview_legend);
        legend.setItemCount(6);
        legend.setColumnCount(1);

        updateClock();
    }

    private void updateClock() {
        int clock = SystemStatus.cpuFrequency.getCurrent();

        int clockGhz = clock / 1000;
        String frequencyString = Integer.toString(clockGhz) + '\n' + resources.getString(R.string.live_status_processor_mhz);

        clockText.setText(frequencyString);
        if (maxClock > 0) {
            // Expresses the clock in thousandths of the maximum, e.g. max 2000000 and clock
            // 1500000 give 1500000 / 2000 = 750.
            clockMeter.setValue(clock / (maxClock / 1000));
        }
    }

    public void restoreState() {
        sweeping = false;
        if(colors != null && values != null) {
            cpuPie.setColors(colors);
            cpuPie.setValues(values);
        }
        historyPlot.setData(historyData);
    }

    public void updateProcesses(List<ProcessActivity> processes, ProcessNameResolver nameResolver) {
        // Values are tenths of a percent of one core, so totals scale with the core count: 250 on
        // four cores gives 1000 of a possible 4000.
        int allocatedPercent = SystemStatus.cpuUsage.total.value * SystemStatus.cpuCount;
        float usedPercent = 0f;
        float self = 0f;
        float other = 0f;
        float process = 0f;

        List<Float> values = new ArrayList<>(6);
        List<String> names = new ArrayList<>(6);
        List<Integer> colors = new ArrayList<>(6);

        for(ProcessActivity row : processes) {
            usedPercent += (float) row.activity;
            // The target process gets the first slice, and because no other row gets a slice while
            // a target is set, it takes processColors[0].
            if(targetPid != 0 && row.pid == targetPid) {
                if(row.isPackage) {
                    names.add(nameResolver.resolve(row.name));
                } else {
                    names.add(row.name);
                }
                process = row.activity;
                values.add((float) row.activity);
                colors.add(processColors[colors.size()]);
            }

            // A row named like this app's process, unless it is the target, feeds the self slice
            // and never takes a process color.
            if(row.pid != targetPid && AppConstants.PROCESS_NAME.equals(row.name)) {
                self = row.activity;
                continue;
            }

            // Without a target, the first three rows with positive activity, in list order, get
            // their own slices and every later row goes to other; this also keeps the
            // processColors index below 3.
            if(targetPid != 0 || colors.size() >= 3 || row.activity <= 0) {
                other += (float) row.activity;
                continue;
            }

            if(row.isPackage) {
                names.add(nameResolver.resolve(row.name));
            } else {
                names.add(row.name);
            }
            values.add((float) row.activity);
            colors.add(processColors[colors.size()]);
        }

        // Usage that the process list does not account for is charged to other. Example on four
        // cores: a total of 250 gives 1000, and rows of 300, 200, 100, 50 and self 40 sum to 690,
        // so other grows from 50 to 360 and used becomes 1000, leaving an idle slice of 3000.
        if(usedPercent < allocatedPercent) {
            other += allocatedPercent - usedPercent;
            usedPercent = allocatedPercent;
        }

        if(other > 0) {
            values.add(other);
            names.add(resources.getString(R.string.process_other_group));
            colors.add(otherColor);
        }

        if(self > 0) {
            values.add(self);
            names.add(resources.getString(R.string.process_self));
            colors.add(selfColor);
        }

        float totalPercent = 1000f * SystemStatus.cpuCount;
        float remainPercent = totalPercent - usedPercent;
        if(remainPercent > 0) {
            values.add(remainPercent);
            names.add(resources.getString(R.string.process_idle));
            colors.add(unusedColor);
        }

        float[] valueArray = new float[values.size()];
        int[] colorArray = new int[values.size()];
        String[] nameArray = new String[values.size()];
        for(int i = 0; i < valueArray.length; i++) {
            nameArray[i] = names.get(i);
            colorArray[i] = colors.get(i);
            valueArray[i] = values.get(i);
        }

        String insideText;
        if(targetPid == 0) {
            // Percent of all cores, e.g. 1000 of 4000 gives 25.
            peakPercent = 100f * usedPercent / totalPercent;
            insideText = NumberUtil.formatPercent(peakPercent) + "%";
        } else {
            // The target's share of all cores, e.g. activity 200 on four cores gives 5.
            insideText = NumberUtil.formatPercentDetailed((process / 10f) / SystemStatus.cpuCount) + "%";
        }

        cpuPie.setInsideText(insideText);
        legend.setValues(valueArray);
        legend.setColors(colorArray);
        legend.setNames(nameArray);

        // During a sweep the pie keeps showing the animation, and the new slices wait in colors
        // and values for restoreState.
        if(!sweeping) {
            cpuPie.setColors(colorArray);
            cpuPie.setValues(valueArray);
        }

        this.colors = colorArray;
        this.values = valueArray;

        updateClock();
        historyPlot.invalidate();
    }

    public void setHistoryEnabled(boolean enabled) {
        // INVISIBLE keeps the plot's space in the layout.
        historyPlot.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSweepAnimation(float progress) {
        // First half: the pie fills with the three process colors and other in 4:3:2:1 proportion
        // while the idle slice shrinks; the six values always sum to 1.
        if(progress < 0.5f) {
            if(!sweeping) {
                sweeping = true;
                historyPlot.setData(sweepData);
            }

            float intensity = progress * 2f;
            float[] sweep = new float[] {
                    0.4f * intensity,
                    0.3f * intensity,
                    0.2f * intensity,
                    0.1f * intensity,
                    0f,
                    1f - intensity
            };

            cpuPie.setColors(sweepColors);
            cpuPie.setValues(sweep);

            sweepData.sweepProgress = progress;
            historyPlot.invalidate();
        } else if(sweeping) {
            // Second half: intensity falls from 1 to 0, and the sweep ends as soon as it reaches
            // the last overall usage. Example: a peakPercent of 25 ends it at intensity 0.25,
            // which is progress 0.875. A call at or past halfway with no sweep running does
            // nothing.
            float intensity = 2f * (1f - progress);

            // Once the sweep has fallen to the current usage, show the real values again.
            if (peakPercent >= intensity * 100f) {
                restoreState();
                return;
            }

            float[] sweep = new float[] {
                    0.4f * intensity,
                    0.3f * intensity,
                    0.2f * intensity,
                    0.1f * intensity,
                    0f,
                    1f - intensity
            };

            cpuPie.setColors(sweepColors);
            cpuPie.setValues(sweep);

            sweepData.sweepProgress = progress;
            historyPlot.invalidate();
        }
    }

    public void setTargetPid(int pid) {
        this.targetPid = pid;
        // Smaller bold text in the first process color, matching the target's slice.
        cpuPie.setInsideTextTypeface(Typeface.DEFAULT_BOLD);
        cpuPie.setInsideTextSize(20f);
        cpuPie.setInsideTextColor(processColors[0]);
    }
}
