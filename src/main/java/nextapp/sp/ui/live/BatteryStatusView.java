/*
 * A live-status card showing battery meters, charging state and, once it is known, battery
 * capacity in mAh. The constructor builds a row with a battery meter, a voltage meter and, on SDK
 * 21 and above, a pie meter, and puts the text lines over the card's bottom-start corner. It then
 * starts a thread that, if the license allows, loads capacity from battery stats into capacityMah.
 * Each updateStatus call refreshes the meters and the charging text, and reveals the capacity line
 * once a positive value has arrived.
 */
package nextapp.sp.ui.live;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import nextapp.sp.AppConstants;
import nextapp.sp.License;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.d.a.dump.PwsParser;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.view.meter.BatteryPieMeter;
import nextapp.sp.ui.view.meter.BatteryVoltageMeter;
import nextapp.sp.ui.view.process.ActivityCard;
import nextapp.sp.ui.view.process.BatteryMeter;
import nextapp.sp.util.DeviceFeatures;

public class BatteryStatusView extends ActivityCard {

    private final BatteryMeter batteryMeter;
    private final BatteryVoltageMeter chargeMeter;
    private final BatteryPieMeter secondaryMeter;
    private final TextView capacityText;
    private final TextView statusText;
    /**
     * Written by the background thread and read by updateStatus. It stays 0 until the stats load,
     * which keeps the capacity text hidden.
     */
    private int capacityMah = 0;

    public BatteryStatusView(final Context context) {
        this(context, null);
    }

    public BatteryStatusView(final Context context, AttributeSet attrSet) {
        super(context, attrSet);

        int padding = LayoutHelper.dpToPixels(context, 10);

        titleView.setText(nextapp.sp.R.string.live_status_section_battery);

        LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams llParams = LayoutHelper.createLinearLayoutParams(true, false);
        llParams.leftMargin = resources.getDimensionPixelSize(nextapp.sp.R.dimen.card_pie_indent);
        row.setLayoutParams(llParams);
        contentView.addView(row);

        batteryMeter = new BatteryMeter(context);
        llParams = LayoutHelper.createLinearLayoutParams(false, false);
        llParams.gravity = Gravity.CENTER_VERTICAL;
        batteryMeter.setLayoutParams(llParams);
        row.addView(batteryMeter);

        chargeMeter = new BatteryVoltageMeter(context);
        llParams = LayoutHelper.createLinearLayoutParams(false, false);
        android.support.v4.view.MarginLayoutParamsCompat.setMarginStart(llParams, padding);
        llParams.gravity = Gravity.CENTER_VERTICAL;
        chargeMeter.setLayoutParams(llParams);
        row.addView(chargeMeter);

        // The pie meter exists only on SDK 21 and above; otherwise the field is null and
        // updateStatus skips it.
        if (DeviceFeatures.sdkVersion >= 21) {
            secondaryMeter = new BatteryPieMeter(context);
            llParams = LayoutHelper.createLinearLayoutParams(false, false);
            android.support.v4.view.MarginLayoutParamsCompat.setMarginStart(llParams, padding);
            llParams.gravity = Gravity.CENTER_VERTICAL;
            secondaryMeter.setLayoutParams(llParams);
            row.addView(secondaryMeter);
        } else {
            secondaryMeter = null;
        }

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        // This text block is added to the card itself with frame gravity bottom-start, not to
        // contentView, so it sits over the card's lower corner.
        FrameLayout.LayoutParams flParams = LayoutHelper.createFrameLayoutParams(false, false);
        flParams.gravity = Gravity.BOTTOM | Gravity.START;
        flParams.bottomMargin = padding;
        android.support.v4.view.MarginLayoutParamsCompat.setMarginStart(flParams, padding);
        textLayout.setLayoutParams(flParams);
        textLayout.setAlpha(0.6f);
        addView(textLayout);

        capacityText = new TextView(context);
        capacityText.setTextSize(11f);
        // Hidden until updateStatus sees a positive capacity.
        capacityText.setVisibility(View.GONE);
        textLayout.addView(capacityText);

        statusText = new TextView(context);
        statusText.setTextSize(11f);
        textLayout.addView(statusText);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without permission to read process stats, capacityMah stays 0 and the capacity
                // line never appears.
                if (!License.canReadProcessStats(context)) {
                    return;
                }
                try {
                    // 60 * 60 * 1000 is one hour expressed in milliseconds (3,600,000), passed as
                    // the second argument.
                    BatteryStats batteryStats = BatteryStats.getInstance(context, 60 * 60 * 1000);
                    PwsParser pwsParser = (PwsParser) batteryStats.getParser("pws");
                    // If there is no "pws" parser, capacityMah keeps its 0 and nothing is shown.
                    // An IOException is only logged.
                    if (pwsParser != null) {
                        capacityMah = pwsParser.getValue();
                    }
                } catch (IOException ioe) {
                    Log.w(AppConstants.LOG_TAG, "Failed to retrieve battery stats.", ioe);
                }
            }
        }).start();
    }

    public void updateStatus() {
        batteryMeter.refresh();
        statusText.setText(BatteryStatus.plugged ? nextapp.sp.R.string.live_status_battery_charging : nextapp.sp.R.string.live_status_battery_discharging);

        // The visibility check means the text is set only the first time, so a later change to
        // capacityMah is not shown.
        if (capacityMah > 0 && capacityText.getVisibility() != View.VISIBLE) {
            capacityText.setText(getResources().getString(nextapp.sp.R.string.device_power_format_mah, String.valueOf(capacityMah)));
            capacityText.setVisibility(View.VISIBLE);
        }

        // The meters are refreshed on every call; secondaryMeter only when it exists.
        chargeMeter.refresh();
        if (secondaryMeter != null) {
            secondaryMeter.refresh();
        }
    }
}
