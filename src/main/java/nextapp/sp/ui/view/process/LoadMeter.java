/*
 * Shows the 1, 5 and 15 minute load averages, each reduced by a baseline, with the baseline
 * printed beside them. The baseline is kept in a field and resolved when displayed: a negative
 * value means the current minimum load from CpuLoad. setBaseline updates only the baseline label,
 * and the three averages change on the next updateLoadValues call. Tapping the baseline opens an
 * adjustment dialog once setBaselineAdjustmentEnabled has been called.
 */
package nextapp.sp.ui.view.process;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.hardware.CpuLoad;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.pref.LoadBaselineDialog;
import nextapp.sp.util.FormatUtils;

public class LoadMeter extends LinearLayout {

    /**
     * Every text view that applyShadow gives a drop shadow, including the label views that no
     * field holds.
     */
    private static final int[] viewIds = new int[] {
            R.id.load_1, R.id.load_5, R.id.load_15,
            R.id.load_1_label, R.id.load_5_label, R.id.load_15_label,
            R.id.baseline
    };

    private final TextView load1View;
    private final TextView load5View;
    private final TextView load15View;

    private final TextView baselineView;

    /**
     * Zero until setBaseline is called; a negative value selects the minimum load.
     */
    private int baseline;

    public LoadMeter(Context context) {
        this(context, null);
    }

    public LoadMeter(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_load_meter, this);
        setClipChildren(false);

        load1View = (TextView) findViewById(R.id.load_1);
        load5View = (TextView) findViewById(R.id.load_5);
        load15View = (TextView) findViewById(R.id.load_15);
        baselineView = (TextView) findViewById(R.id.baseline);
    }

    /**
     * Renders the baseline as "(+N)", so 3 becomes "(+3)".
     */
    private void setDisplayedBaseline(int baseline) {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        sb.append('+');
        sb.append(baseline);
        sb.append(')');

        baselineView.setText(sb.toString());
    }

    public void applyShadow() {
        // The shadow offset is a third of the 2 dp radius and is the same along both axes.
        float radius = LayoutHelper.dpToPixels(getContext(), 2);
        float offset = radius / 3;
        int shadowColor = Color.BLACK;

        for (int viewId : viewIds) {
            TextView view = (TextView) findViewById(viewId);
            view.setShadowLayer(radius, offset, offset, shadowColor);
        }
    }

    public void updateLoadValues() {
        int displayedBaseline;
        // Resolved on every update, because the minimum load can change between calls.
        if (baseline < 0) {
            displayedBaseline = CpuLoad.getMinLoad();
        } else {
            displayedBaseline = baseline;
        }

        setDisplayedBaseline(displayedBaseline);

        // With a baseline of 1 and a 1-minute average of 2.5, the shown text is formatted from
        // 1.5.
        load1View.setText(FormatUtils.formatDecimalTwo(CpuLoad.loadAverage1 - displayedBaseline));
        load5View.setText(FormatUtils.formatDecimalTwo(CpuLoad.loadAverage5 - displayedBaseline));
        load15View.setText(FormatUtils.formatDecimalTwo(CpuLoad.loadAverage15 - displayedBaseline));
    }

    public void setBaseline(int baseline) {
        this.baseline = baseline;

        setDisplayedBaseline(baseline < 0 ? CpuLoad.getMinLoad() : baseline);
    }

    /**
     * The chosen baseline is applied to this meter first and then forwarded. A null listener is
     * allowed, and then only the meter is updated.
     */
    public void setBaselineAdjustmentEnabled(final LoadBaselineDialog.BaselineListener listener) {
        baselineView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadBaselineDialog.showLoadBaseline(getContext(), new LoadBaselineDialog.BaselineListener() {
                    @Override
                    public void onBaselineSet(int baseline) {
                        LoadMeter.this.setBaseline(baseline);
                        if (listener != null) {
                            listener.onBaselineSet(baseline);
                        }
                    }
                });
            }
        });
    }
}
