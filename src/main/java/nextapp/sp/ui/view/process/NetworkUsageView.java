/*
 * Builds a compound view that shows network receive and transmit rates as two concentric ring
 * meters with a text readout beside them. The constructor assembles a FrameLayout holding the
 * outer receive meter, a smaller transmit meter centred inside it, and a column of two
 * icon-and-text rows that starts at the ring's horizontal centre. setRates stores both rates, maps
 * each to a meter arc and formats each as coloured text. setSweepFraction drives both meters
 * directly without changing the stored rates, and refresh redraws from those stored rates.
 */
package nextapp.sp.ui.view.process;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils.TruncateAt;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.view.meter.PieMeter;
import nextapp.sp.util.FormatUtils;

public class NetworkUsageView extends LinearLayout {

    public NetworkUsageView(Context context) {
        this(context, null);
    }

    public NetworkUsageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        // Used negated as the top and bottom margin of each text row, so the upload and download
        // rows sit closer together.
        int smallLayoutMargin = LayoutHelper.spToPixels(context, 3);

        kbpsUnit = res.getString(R.string.units_kbps);
        mbpsUnit = res.getString(R.string.units_mbps);
        rxColor = res.getColor(R.color.meter_network_rx);
        txColor = res.getColor(R.color.meter_network_tx);

        int meterSize = res.getDimensionPixelSize(R.dimen.pie_meter_dual_size);
        // Two thirds of the medium thickness in integer arithmetic; for example, 20 px gives 40 /
        // 3 = 13 px.
        int meterThickness = res.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness) * 2 / 3;

        FrameLayout meterLayout = new FrameLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, meterSize);
        meterLayout.setLayoutParams(layoutParams);
        addView(meterLayout);

        txMeter = new PieMeter(context);
        // The transmit ring is inset by one and a quarter thicknesses on each side so it nests
        // inside the receive ring; for example, meterSize 100 and thickness 12 give 100 - 30 = 70.
        int txMeterSize = meterSize - meterThickness * 5 / 2;
        txMeter.setSize(txMeterSize);
        txMeter.setThickness(meterThickness);
        txMeter.setStartAngle(45f);
        txMeter.setColors(new int[]{
            txColor,
            res.getColor(R.color.meter_generic_unused),
            Color.TRANSPARENT
        });
        FrameLayout.LayoutParams frameLayoutParamsTx = LayoutHelper.createFrameLayoutParams(false, false);
        // Half the size difference on each side centres the inner ring in the outer one; with
        // sizes 100 and 70 both margins are 15.
        frameLayoutParamsTx.leftMargin = (meterSize - txMeterSize) / 2;
        frameLayoutParamsTx.topMargin = (meterSize - txMeterSize) / 2;
        txMeter.setLayoutParams(frameLayoutParamsTx);
        meterLayout.addView(txMeter);

        rxMeter = new PieMeter(context);
        rxMeter.setSize(meterSize);
        rxMeter.setThickness(meterThickness);
        rxMeter.setStartAngle(45f);
        rxMeter.setColors(new int[]{
            rxColor,
            res.getColor(R.color.meter_generic_unused),
            Color.TRANSPARENT
        });
        rxMeter.setLayoutParams(LayoutHelper.createFrameLayoutParams(false, false));
        meterLayout.addView(rxMeter);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams frameLayoutParamsLayout = LayoutHelper.createFrameLayoutParams(false, false);
        frameLayoutParamsLayout.gravity = Gravity.CENTER_VERTICAL;
        // The text column begins at the horizontal centre of the meter and is centred vertically
        // in the frame.
        frameLayoutParamsLayout.leftMargin = meterSize / 2;
        textLayout.setLayoutParams(frameLayoutParamsLayout);
        meterLayout.addView(textLayout);

        LinearLayout txLayout = new LinearLayout(context);
        LinearLayout.LayoutParams llp = LayoutHelper.createLinearLayoutParams(false, false);
        llp.topMargin = llp.bottomMargin = -smallLayoutMargin;
        txLayout.setLayoutParams(llp);
        textLayout.addView(txLayout);

        ImageView txIcon = new ImageView(context);
        LinearLayout.LayoutParams linearLayoutParamsTxIcon = LayoutHelper.createLinearLayoutParams(false, false);
        linearLayoutParamsTxIcon.gravity = Gravity.CENTER_VERTICAL;
        txIcon.setLayoutParams(linearLayoutParamsTxIcon);
        txIcon.setImageResource(R.drawable.ic_net_upload);
        txLayout.addView(txIcon);

        txText = new TextView(context);
        txText.setSingleLine();
        txText.setEllipsize(TruncateAt.END);
        txText.setTextSize(14f);
        txLayout.addView(txText);

        LinearLayout rxLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParamsRxLL = LayoutHelper.createLinearLayoutParams(false, false);
        linearLayoutParamsRxLL.topMargin = linearLayoutParamsRxLL.bottomMargin = -smallLayoutMargin;
        rxLayout.setLayoutParams(linearLayoutParamsRxLL);
        textLayout.addView(rxLayout);

        ImageView rxIcon = new ImageView(context);
        rxIcon.setImageResource(R.drawable.ic_net_download);
        LinearLayout.LayoutParams linearLayoutParamsRxIcon = LayoutHelper.createLinearLayoutParams(false, false);
        linearLayoutParamsRxIcon.gravity = Gravity.CENTER_VERTICAL;
        rxIcon.setLayoutParams(linearLayoutParamsRxIcon);
        rxLayout.addView(rxIcon);

        rxText = new TextView(context);
        rxText.setSingleLine();
        rxText.setEllipsize(TruncateAt.END);
        rxText.setTextSize(14f);
        rxLayout.addView(rxText);

        // Gives both meters and both labels a starting state; this must run after every final
        // field above is assigned, because setRates reads the meters, texts and colours.
        setRates(0, 0);
    }

    private final TextView rxText;

    private final PieMeter rxMeter;

    private final int rxColor;

    /**
     * Last receive rate in bytes per second, kept so refresh can redraw it after setSweepFraction
     * has overwritten the meter values.
     */
    private int rxRate;

    private final String kbpsUnit;

    private final String mbpsUnit;

    private final TextView txText;

    private final PieMeter txMeter;

    private final int txColor;

    private int txRate;

    /**
     * Converts bytes per second to bits and picks kbps or Mbps, then builds text with the number
     * in the direction's colour and the unit at 60% size. The number goes through
     * FormatUtils.formatDecimalOne.
     */
    private CharSequence formatRate(boolean transmitRate, int bytesPerSecond) {
        int color = transmitRate ? txColor : rxColor;
        float effectiveRate;
        String rateUnit;
        // The switch is at 131072 B/s, exactly 1 Mbps in these 1024-based units: 65536 B/s gives
        // 512 kbps, and 131072 B/s gives 1.0 Mbps.
        if (bytesPerSecond < 128 * 1024) {
            effectiveRate = bytesPerSecond * 8f / 1024f;
            rateUnit = kbpsUnit;
        } else {
            effectiveRate = bytesPerSecond * 8f / 1024f / 1024f;
            rateUnit = mbpsUnit;
        }
        SpannableStringBuilder b = new SpannableStringBuilder();
        TextSpans.appendSpan(b, FormatUtils.formatDecimalOne(effectiveRate).toString(), new ForegroundColorSpan(color));
        TextSpans.appendSpan(b, rateUnit, new RelativeSizeSpan(.6f));
        return b;
    }

    /**
     * Reapplies the stored rates, which restores the rate arcs after setSweepFraction has replaced
     * them.
     */
    public void refresh() {
        setRates(rxRate, txRate);
    }

    public void setRates(int rxRate, int txRate) {
        this.rxRate = rxRate;
        this.txRate = txRate;

        // The square root compresses the range: 10000 B/s gives an arc value of 1000. The cap of
        // 14480 is reached at 1448² = 2096704 B/s.
        float rxAngle = (float) Math.min(14480.0, Math.sqrt(rxRate) * 10);
        float txAngle = (float) Math.min(14480.0, Math.sqrt(txRate) * 10);

        // The third value is coloured Color.TRANSPARENT through setColors. It is 4826 of a
        // constant 19306 total, about a quarter, while the coloured and unused parts always add up
        // to 14480.
        rxMeter.setValues(new float[]{rxAngle, 14480f - rxAngle, 4826f});
        txMeter.setValues(new float[]{txAngle, 14480f - txAngle, 4826f});

        rxText.setText(formatRate(false, rxRate));
        txText.setText(formatRate(true, txRate));
    }

    /**
     * Uses the same layout as setRates with a scale of 1 instead of 14480: the fraction and its
     * complement fill the visible part, and 0.33333334 is again a quarter of the 1.3333 total.
     */
    public void setSweepFraction(float sweepFraction) {
        float[] values = {sweepFraction, 1 - sweepFraction, 0.33333334f};
        rxMeter.setValues(values);
        txMeter.setValues(values);
    }
}
