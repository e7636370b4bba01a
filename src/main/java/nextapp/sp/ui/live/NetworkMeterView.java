/*
 * Shows network traffic as an activity card. On the left, a rate readout sits above the current
 * network name. On the right, starting 120dp in, two 60-column history plots are stacked: the
 * upper one draws fractions upward over 0..1 and the lower one downward over -1..0. Both plots
 * pull their columns from NetStats through ColumnSource, each time they redraw. refreshNetwork()
 * is the per-sample entry point: it invalidates both plots, passes the current rates to the
 * readout and updates the name line.
 */
package nextapp.sp.ui.live;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.hardware.NetStats;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.view.meter.BandwidthMeter;
import nextapp.sp.ui.view.meter.ColumnPlot;
import nextapp.sp.ui.view.process.ActivityCard;
import nextapp.sp.ui.view.process.NetworkUsageView;

public class NetworkMeterView extends ActivityCard {
    private final ColumnPlot rxPlot;
    private final ColumnPlot txPlot;
    private final NetworkUsageView speedMeter;
    private final TextView nameText;
    private final int txColor;
    private final int rxColor;
    /**
     * Holds the last value written to nameText, so the text and icon are only rebuilt when the
     * name changes.
     */
    private String lastNetworkName;

    public NetworkMeterView(final Context context) {
        this(context, null);
    }

    public NetworkMeterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        Resources r = getResources();
        rxColor = r.getColor(R.color.meter_network_rx);
        txColor = r.getColor(R.color.meter_network_tx);

        int spacingSmall = LayoutHelper.dpToPixels(context, 8);

        titleView.setText(R.string.live_status_section_network);

        // valuesLayout overlays the left-side texts and the right-side plots in one frame.
        FrameLayout valuesLayout = new FrameLayout(context);
        addView(valuesLayout);

        LinearLayout meterLayout = new LinearLayout(context);
        meterLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = LayoutHelper.createFrameLayoutParams(true, true);
        // The plots start 120dp from the left, which leaves room for the rate readout and name
        // text, both placed at an 8dp margin.
        params.leftMargin = LayoutHelper.dpToPixels(context, 120);
        meterLayout.setLayoutParams(params);
        valuesLayout.addView(meterLayout);

        // Centred vertically on the left of the card.
        speedMeter = new NetworkUsageView(context);
        FrameLayout.LayoutParams speedParams = LayoutHelper.createFrameLayoutParams(false, false);
        speedParams.gravity = Gravity.CENTER_VERTICAL;
        speedParams.leftMargin = spacingSmall;
        speedMeter.setLayoutParams(speedParams);
        valuesLayout.addView(speedMeter);

        // Gravity ends up combining CENTER_VERTICAL and BOTTOM; the name is meant to sit below the
        // rate readout.
        nameText = new TextView(context);
        nameText.setTextSize(12f);
        nameText.setAlpha(0.5f);
        FrameLayout.LayoutParams nameParams = LayoutHelper.createFrameLayoutParams(false, false);
        nameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.BOTTOM;
        nameParams.leftMargin = spacingSmall;
        nameText.setLayoutParams(nameParams);
        valuesLayout.addView(nameText);

        // The upper plot gets guide lines at quarters of its range and a tick at the midpoint.
        rxPlot = new ColumnPlot(context);
        rxPlot.addGuideLine(0.25f);
        rxPlot.addGuideLine(0.5f);
        rxPlot.addGuideLine(0.75f);
        rxPlot.addTick(0.5f);
        rxPlot.setData(new ColumnSource(true));
        LinearLayout.LayoutParams rxParams = LayoutHelper.createWeightedLinearLayoutParams(true, true, 1);
        rxParams.topMargin = spacingSmall;
        rxParams.rightMargin = spacingSmall;
        rxPlot.setLayoutParams(rxParams);
        meterLayout.addView(rxPlot);

        // Equal weights of 1 split the height evenly between the two plots; margins leave a gap
        // only above the upper plot and below the lower one.
        txPlot = new ColumnPlot(context);
        txPlot.addGuideLine(0.25f);
        txPlot.addGuideLine(0.5f);
        txPlot.addGuideLine(0.75f);
        // The lower plot's range is -1..0, so it also gets a tick at 0, the edge it shares with
        // the upper plot.
        txPlot.addTick(0f);
        txPlot.addTick(0.5f);
        txPlot.setData(new ColumnSource(false));
        LinearLayout.LayoutParams txParams = LayoutHelper.createWeightedLinearLayoutParams(true, true, 1);
        txParams.rightMargin = spacingSmall;
        txParams.bottomMargin = spacingSmall;
        txPlot.setLayoutParams(txParams);
        meterLayout.addView(txPlot);
    }

    /**
     * Plots are not given data here; invalidating makes each one redraw and read the latest
     * history through ColumnSource.
     */
    public void refreshNetwork() {
        txPlot.invalidate();
        rxPlot.invalidate();
        speedMeter.setRates(NetStats.rxRate, NetStats.txRate);

        // A null SSID clears the text; any other value gets the small network icon before it.
        if (lastNetworkName != BatteryStatus.wifiSsid) {
            lastNetworkName = BatteryStatus.wifiSsid;
            nameText.setText(lastNetworkName == null ? null : TextSpans.createIconPrefix(getContext(), R.drawable.ic_network_small, lastNetworkName));
        }
    }

    /**
     * Maps NetStats history to plot columns. The isRx flag picks which history is read and which
     * colour is used for a column, and it flips the sign so the lower plot grows downward from 0.
     */
    private class ColumnSource extends ColumnPlot.BaseDataModel {

        private final boolean isRx;

        public ColumnSource(boolean isRx) {
            this.isRx = isRx;
        }

        @Override
        public float getMax() {
            // Together with getMin, this gives the upper plot 0..1 and the lower plot -1..0;
            // values come from bandwidthFraction, which getValue treats as a 0..1 share.
            return isRx ? 1 : 0;
        }

        @Override
        public int getColor(int index, float value, float fraction) {
            return isRx ? txColor : rxColor;
        }

        @Override
        public int getCount() {
            // 60 columns, each one history slot; with the fragment's two-second sampling this
            // spans about two minutes.
            return 60;
        }

        @Override
        public float getMin() {
            return isRx ? 0 : -1;
        }

        @Override
        public float getThreshold() {
            return 0;
        }

        @Override
        public float getValue(int index) {
            // Reverses the order: column 0 reads history slot 60 and column 59 reads slot 1.
            index = 60 - index;
            int value = isRx ? NetStats.getTxRate(index) : NetStats.getRxRate(index);
            float fraction = BandwidthMeter.bandwidthFraction(value);

            // Negating for the lower plot makes a fraction of 0.3 become -0.3, so it draws 30% of
            // the way down from 0.
            return isRx ? fraction : -fraction;
        }
    }
}
