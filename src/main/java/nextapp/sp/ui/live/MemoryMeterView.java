/*
 * Shows device memory as a two-part pie (used, free) inside an activity card, with the total size
 * printed in the card's lower-start corner. refreshMemoryInfo() reads ActivityManager figures into
 * fields. updateMeter() pushes those fields into the pie and its labels. So a caller runs refresh
 * before update for each new reading. Until the first refresh, the pie shows 0 used and 100 free.
 */
package nextapp.sp.ui.live;

import android.app.ActivityManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.hardware.MemoryInfo;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.view.meter.PieMeterWithLegend;
import nextapp.sp.ui.view.process.ActivityCard;
import nextapp.sp.util.FormatUtils;

public class MemoryMeterView extends ActivityCard {
    /**
     * Slot 0 is the used share and slot 1 the free share, in percent, matching the order of
     * meterColors and the legend names.
     */
    private float[] meterValues = new float[]{0f, 100f};
    private final int[] meterColors;

    private final ActivityManager activityManager;
    private final ActivityManager.MemoryInfo memoryInfo;

    private final PieMeterWithLegend meter;
    private final TextView legendText;
    /**
     * Both are in bytes; updateMeter divides by 1024 before formatting.
     */
    private long usedMemory;
    private long freeMemory;

    public MemoryMeterView(final Context context) {
        this(context, null);
    }

    public MemoryMeterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();

        titleView.setText(R.string.live_status_section_memory);

        meterColors = new int[] {0xFF00897B, resources.getColor(R.color.meter_generic_unused)};

        int spacingMedium = LayoutHelper.dpToPixels(context, 10);

        meter = new PieMeterWithLegend(context);
        meter.setPieMeterSize(resources.getDimensionPixelSize(R.dimen.pie_meter_medium_size));
        meter.setPieMeterThickness(resources.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness));
        meter.setColorsAndNames(
                meterColors, new String[]{
                resources.getString(R.string.live_status_generic_used),
                resources.getString(R.string.live_status_generic_free),} //$NON-NLS-1$
        );
        meter.setLegendMeasureText("2131755668: 88,888MBxx");

        // The pie is indented by card_pie_indent, and its legend entries are rewritten with sizes
        // on each update.
        LinearLayout.LayoutParams params = LayoutHelper.createLinearLayoutParams(true, false);

        params.leftMargin = resources.getDimensionPixelSize(R.dimen.card_pie_indent);
        meter.setLayoutParams(params);
        contentView.addView(meter);

        legendText = new TextView(context);
        legendText.setTextSize(11f);
        legendText.setAlpha(0.6f);
        // The total-size text is added to the card itself rather than to contentView, so it can
        // sit at the bottom-start corner, inset 10dp on both sides.
        FrameLayout.LayoutParams frameParams = LayoutHelper.createFrameLayoutParams(false, false);
        frameParams.gravity = Gravity.BOTTOM | Gravity.START;
        frameParams.bottomMargin = spacingMedium;
        android.support.v4.view.MarginLayoutParamsCompat.setMarginStart(frameParams, spacingMedium);
        legendText.setLayoutParams(frameParams);
        addView(legendText);
    }

    /**
     * Uses MemoryInfo.totalMemory as the total, so used plus free always adds up to that figure.
     */
    public void refreshMemoryInfo() {
        activityManager.getMemoryInfo(memoryInfo);

        freeMemory = memoryInfo.availMem;
        usedMemory = MemoryInfo.totalMemory - memoryInfo.availMem;

        // The variable holds the available share. Example: 1 GB available of 4 GB total gives 25,
        // and the array below becomes {75, 25}, so the used slot gets 75.
        float actualMemoryUsedPercent = memoryInfo.availMem * 100f / MemoryInfo.totalMemory; // 0 - 100%

        meterValues = new float[]{100 - actualMemoryUsedPercent, actualMemoryUsedPercent};
    }

    /**
     * Labels are rebuilt each time so that each legend entry carries the current size, such as
     * "Used: " plus the formatted kilobyte count.
     */
    public void updateMeter() {
        meter.setValues(meterValues);
        meter.setColorsAndNames(
                meterColors, new String[]{
                resources.getString(R.string.live_status_generic_used) + ": " + FormatUtils.formatSize(usedMemory / 1024l),
                resources.getString(R.string.live_status_generic_free) + ": " + FormatUtils.formatSize(freeMemory / 1024l)}  //$NON-NLS-1$ //$NON-NLS-2$
                );

        // Used plus free equals MemoryInfo.totalMemory, so this shows the total.
        legendText.setText(FormatUtils.formatSize((usedMemory + freeMemory) / 1024l));
    }
}
