/*
 * Overview card that pairs a baselined load meter, a clock pie meter and a column plot of
 * baselined load history. The baseline starts from the stored preference. Choosing a new one in
 * the meter's dialog builds a fresh history model, which replaces the field and the plot's data. A
 * sweep animation swaps the plot to a wave model for a time, and resetHistory puts the current
 * history model back and clears the sweep flag. Each refresh call pulls new readings into the
 * meter and clock and redraws the plot.
 */
package nextapp.sp.ui.view.process;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Keep;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.ui.actions.ListHeightHelper;
import nextapp.sp.ui.live.ClockPieMeter;
import nextapp.sp.ui.pref.LoadBaselineDialog;
import nextapp.sp.ui.view.meter.ColumnPlot;

public class OProcessorOverviewCard extends CardView {
    /**
     * Not final because a baseline change replaces it; resetHistory restores whichever model is
     * current.
     */
    private BaselineHistoryData historyData;
    private final Resources resources = getResources();
    private final LoadMeter loadMeter;
    private final ColumnPlot historyPlot;
    private final ClockPieMeter clockMeter;
    private final WaveColumnPlot sweepData;

    /**
     * True while the plot shows the wave model, so the swap happens only once per sweep.
     */
    private boolean sweepStarted = false;

    public OProcessorOverviewCard(Context context) {
        this(context, null);
    }

    public OProcessorOverviewCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.cardStyle);

        AppPreferences preferences = AppPreferences.from(context);
        int loadBaseline = preferences.getSystemLoadBaseline();

        // The sample count comes from the list item height, and the model caps it at 120.
        historyData = new BaselineHistoryData(ListHeightHelper.getListItemHeight(resources), loadBaseline);
        sweepData = new WaveColumnPlot(100);

        inflate(getContext(), R.layout.layout_o_processor_overview_card, this);

        loadMeter = (LoadMeter) findViewById(R.id.load_meter);
        loadMeter.applyShadow();
        loadMeter.setBaseline(loadBaseline);
        // The callback uses historyPlot, which is assigned further down. This works because the
        // callback only runs after a later tap.
        loadMeter.setBaselineAdjustmentEnabled(new LoadBaselineDialog.BaselineListener() {
            @Override
            public void onBaselineSet(int baseline) {
                BaselineHistoryData historyData = new BaselineHistoryData(ListHeightHelper.getListItemHeight(resources),
                        baseline);

                OProcessorOverviewCard.this.historyData = historyData;
                historyPlot.setData(historyData);
            }
        });
        setClipToPadding(false);

        historyPlot = (ColumnPlot) findViewById(R.id.overview_load_history);
        historyPlot.setData(historyData);

        clockMeter = (ClockPieMeter) findViewById(R.id.overview_clock_pie_meter);
        clockMeter.updateReading();
    }

    public void resetHistory() {
        sweepStarted = false;
        historyPlot.setData(historyData);
    }

    public void refresh() {
        loadMeter.updateLoadValues();
        clockMeter.updateReading();

        historyPlot.invalidate();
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

            // The wave model is driven by the raw animation value in both halves.
            sweepData.decay = value;
            historyPlot.invalidate();
            clockMeter.setAnimationValue(fraction);
        } else {
            if (sweepStarted) {
                sweepData.decay = value;
                historyPlot.invalidate();
                clockMeter.setAnimationValue((1f - value) * 2f);
            }
        }
    }
}
