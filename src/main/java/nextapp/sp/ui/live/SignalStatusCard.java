/*
 * Builds a card with two live signal rows, cellular and Wi-Fi, each pairing a 60-column history
 * plot with a meter for the current reading in dBm. The cellular row is built only when the device
 * has telephony, and its views stay null otherwise, so every use of them is guarded by
 * hasCellular. The two series models read their values from SignalStrengths and WifiSignalTracker.
 * refresh() invalidates the plots and updates both meters from the newest sample.
 */
package nextapp.sp.ui.live;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import nextapp.sp.R;
import nextapp.sp.hardware.SignalStrengths;
import nextapp.sp.hardware.WifiSignalTracker;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.view.meter.ColumnPlot;
import nextapp.sp.ui.view.meter.LabeledHorizontalMeter;
import nextapp.sp.ui.view.process.ActivityCard;
import nextapp.sp.util.DeviceFeatures;

public class SignalStatusCard extends ActivityCard {
    private final ColumnPlot cellPlot;
    private final ColumnPlot wifiPlot;
    private final LabeledHorizontalMeter cellMeter;
    private final LabeledHorizontalMeter wifiMeter;
    private final boolean hasCellular;

    public SignalStatusCard(Context context) {
        this(context, null);
    }

    public SignalStatusCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Decided once per card; refresh checks it before touching the cellular views, which may
        // be null.
        this.hasCellular = DeviceFeatures.hasTelephony(context);

        int gutterSize = LayoutHelper.dpToPixels(context, 8);

        titleView.setText(R.string.live_status_section_signal);

        if (hasCellular) {
            LinearLayout monitor = new LinearLayout(context);
            monitor.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams monitorLp = LayoutHelper.createLinearLayoutParams(true, false);
            monitor.setLayoutParams(monitorLp);
            contentView.addView(monitor);
            cellPlot = new ColumnPlot(context);
            // Guide lines mark the quarter, half and three-quarter heights of the plot.
            cellPlot.addGuideLine(0.25f);
            cellPlot.addGuideLine(0.50f);
            cellPlot.addGuideLine(0.75f);
            cellPlot.setColumnWidthRatio(0.50f);
            cellPlot.setData(new CellSeries());
            LinearLayout.LayoutParams cellPlotLp = LayoutHelper.createWeightedLinearLayoutParams(true, true, 1);
            cellPlotLp.rightMargin = gutterSize;
            cellPlot.setLayoutParams(cellPlotLp);
            monitor.addView(cellPlot);
            cellMeter = new LabeledHorizontalMeter(context, true);
            cellMeter.setMeterHeight(resources.getDimensionPixelSize(R.dimen.horizontal_meter_height));
            LinearLayout.LayoutParams cellMeterLp = LayoutHelper.createWeightedLinearLayoutParams(true, false, 1);
            cellMeter.setLayoutParams(cellMeterLp);
            monitor.addView(cellMeter);
        } else {
            cellPlot = null;
            cellMeter = null;
        }

        LinearLayout monitor = new LinearLayout(context);
        monitor.setOrientation(LinearLayout.HORIZONTAL);
        // The Wi-Fi row gets a top margin of the 8 dp gutter, which separates it from the cellular
        // row above.
        LinearLayout.LayoutParams monitorLp = LayoutHelper.createLinearLayoutParamsTopMargin(true, gutterSize);
        monitor.setLayoutParams(monitorLp);
        contentView.addView(monitor);
        wifiPlot = new ColumnPlot(context);
        wifiPlot.addGuideLine(0.25f);
        wifiPlot.addGuideLine(0.50f);
        wifiPlot.addGuideLine(0.75f);
        wifiPlot.setColumnWidthRatio(0.50f);
        wifiPlot.setData(new WifiSeries());
        LinearLayout.LayoutParams wifiPlotLp = LayoutHelper.createWeightedLinearLayoutParams(true, true, 1);
        wifiPlotLp.rightMargin = gutterSize;
        wifiPlot.setLayoutParams(wifiPlotLp);
        monitor.addView(wifiPlot);
        wifiMeter = new LabeledHorizontalMeter(context, true);
        wifiMeter.setLabelText(resources.getString(R.string.live_status_signal_wifi));
        wifiMeter.setMeterHeight(resources.getDimensionPixelSize(R.dimen.horizontal_meter_height));
        LinearLayout.LayoutParams wifiMeterLp = LayoutHelper.createWeightedLinearLayoutParams(true, false, 1);
        wifiMeter.setLayoutParams(wifiMeterLp);
        monitor.addView(wifiMeter);
    }

    /**
     * Invalidates both plots so they redraw from their series, then sets the meters from the
     * current sample (age 0).
     */
    public void refresh() {
        if (hasCellular) {
            cellPlot.invalidate();
        }

        wifiPlot.invalidate();

        if (hasCellular) {
            int signal = SignalStrengths.getDbmAgo(0);
            nextapp.sp.hardware.SignalStrengths.SignalNetwork network = SignalStrengths.getNetworkAgo(0);
            // The constants cancel to signal + 150, so -150 dBm maps to 0 and -50 dBm to 100, the
            // same range as CellSeries. For example, -100 dBm gives 50.
            float fraction = 100000f * (float) (signal + 150) / (float) (100 * 1000);
            // Shows --- when there is no network or the reading is below -150.
            String signalText = (network == nextapp.sp.hardware.SignalStrengths.SignalNetwork.NONE || signal < -150 ? "---" : String.valueOf(signal));
            cellMeter.setValueAndText(fraction, signalText, resources.getString(R.string.live_status_signal_dbm));
            cellMeter.setLabelText(String.valueOf(network));
        }

        int signal = WifiSignalTracker.getRecentRssi(0);
        // Maps -100 dBm to 0 and -55 dBm to 100, the same range as WifiSeries. For example, -80
        // dBm gives 100 * 20 / 45, about 44.4.
        float fraction = 100f * (float) (signal + 100) / (float) 45;
        String signalText = signal < -100 ? "---" : String.valueOf(signal);
        wifiMeter.setValueAndText(fraction, signalText, resources.getString(R.string.live_status_signal_dbm));
    }

    /**
     * Wi-Fi RSSI history for the plot, scaled between -100 and -55 dBm over 60 columns.
     */
    private class WifiSeries extends ColumnPlot.BaseDataModel {

        @Override
        public float getMax() {
            return -55f;
        }

        @Override
        public float getValue(int position) {
            // Column 0 is the sample 60 steps ago and column 59 is the one 1 step ago, so time
            // runs left to right and the newest sample appears only on the meter.
            return WifiSignalTracker.getRecentRssi(60 - position);
        }

        @Override
        public float getMin() {
            return -100f;
        }

        @Override
        public float getThreshold() {
            return -100f;
        }

        @Override
        public int getCount() {
            return 60;
        }
    }

    /**
     * Cellular dBm history for the plot, scaled between -150 and -50 dBm over 60 columns.
     */
    private class CellSeries extends ColumnPlot.BaseDataModel {

        @Override
        public float getMax() {
            return -50f;
        }

        @Override
        public float getValue(int position) {
            // Same ordering as WifiSeries: column 0 is 60 samples back and column 59 is 1 sample
            // back.
            return SignalStrengths.getDbmAgo(60 - position);
        }

        @Override
        public float getMin() {
            return -150f;
        }

        @Override
        public float getThreshold() {
            return -150f;
        }

        @Override
        public int getCount() {
            return 60;
        }
    }
}
