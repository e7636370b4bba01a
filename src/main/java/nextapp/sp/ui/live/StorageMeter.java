/*
 * Card that shows the usage of one storage root as a two-slice pie (used, then free) with a
 * legend, plus a total-size label. updateStats reads filesystem statistics and computes the
 * percentages without touching any view. updateDisplay then pushes the stored numbers into the
 * pie, legend and label. setStorage must be called first; until then updateStats returns at once.
 */
package nextapp.sp.ui.live;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.storage.FilesystemStats;
import nextapp.sp.storage.StorageRoot;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.view.meter.PieMeterWithLegend;
import nextapp.sp.ui.view.process.ActivityCard;
import nextapp.sp.util.FormatUtils;

public class StorageMeter extends ActivityCard {

    private StorageRoot storage;

    private final PieMeterWithLegend pieMeter;
    private final TextView sizeLabel;

    /**
     * Until the first successful read, the pie shows 0% used and 100% free. Order is used, then
     * free, matching pieColors and the legend names.
     */
    private float[] percentages = new float[]{0f, 100f};

    /**
     * The first colour is for the used slice; the second comes from the generic unused-meter
     * colour resource.
     */
    private final int[] pieColors = {0xFF0288D1, resources.getColor(R.color.meter_generic_unused)};
    /**
     * These byte counts keep their last successful values when a later read fails.
     */
    private long freeBytes;
    private long totalBytes;
    private long usedBytes;

    public StorageMeter(Context context) {
        this(context, null);
    }

    public StorageMeter(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A 10 dp indent, used as both the bottom and start margin of the size label.
        int textIndent = LayoutHelper.dpToPixels(context, 10);

        pieMeter = new PieMeterWithLegend(context);
        pieMeter.setPieMeterSize(resources.getDimensionPixelSize(R.dimen.pie_meter_medium_size));
        pieMeter.setPieMeterThickness(resources.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness));
        pieMeter.setColorsAndNames(pieColors, new String[]{resources.getString(R.string.live_status_generic_used), resources.getString(R.string.live_status_generic_free)});
        pieMeter.setLegendMeasureText("2131755668: 88,888MBxx");
        LinearLayout.LayoutParams pieLayoutParams = LayoutHelper.createLinearLayoutParams(true, false);
        pieLayoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.card_pie_indent);
        pieMeter.setLayoutParams(pieLayoutParams);
        contentView.addView(pieMeter);

        sizeLabel = new TextView(context);
        sizeLabel.setTextSize(11);
        sizeLabel.setAlpha(0.6f);

        // The label is added to the card itself rather than contentView and pinned to the
        // bottom-start corner, so it sits over the card's lower edge.
        FrameLayout.LayoutParams sizeLabelLayoutParams = LayoutHelper.createFrameLayoutParams(false, false);
        sizeLabelLayoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        sizeLabelLayoutParams.bottomMargin = textIndent;
        android.support.v4.view.MarginLayoutParamsCompat.setMarginStart(sizeLabelLayoutParams, textIndent);
        sizeLabel.setLayoutParams(sizeLabelLayoutParams);

        addView(sizeLabel);
    }

    public void updateStats() {
        if (storage == null) {
            return;
        }
        try {
            FilesystemStats stats = new FilesystemStats(storage.getPath());
            totalBytes = stats.totalBytes;
            freeBytes = stats.availableBytes;
            usedBytes = stats.usedBytes;
            // This guard avoids dividing by zero. For example, 64 GB total with 16 GB free gives
            // free = 25 and used = 75; a zero total leaves the previous percentages in place.
            if (totalBytes > 0) {
                float free = 100f * freeBytes / (float) totalBytes;
                float used = 100f - free;
                percentages = new float[]{used, free};
            }
        } catch (IOException e) {
            // The failure is only logged; the card keeps showing the previous values.
            Log.d(AppConstants.LOG_TAG, "StatFS fail.", e);
        }
    }

    /**
     * Legend names are rebuilt on every call, so they carry the current used and free sizes next
     * to their labels.
     */
    public void updateDisplay() {
        pieMeter.setValues(percentages);
        pieMeter.setColorsAndNames(pieColors, new String[]{
                resources.getString(R.string.live_status_generic_used) + ": " + FormatUtils.formatSizeUnits(usedBytes, true),
                resources.getString(R.string.live_status_generic_free) + ": " + FormatUtils.formatSizeUnits(freeBytes, true)
        });
        sizeLabel.setText(FormatUtils.formatSizeUnits(totalBytes, true));
    }

    public void setStorage(StorageRoot storage) {
        this.storage = storage;
        // storage must be non-null here. Any consumption type other than the two external ones
        // gets the internal-storage title.
        switch (storage.getConsumptionType()) {
            case USER_EXTERNAL:
                titleView.setText(R.string.live_status_section_storage_card);
                break;
            case USER_EXTERNAL_USB:
                titleView.setText(R.string.live_status_section_storage_usb);
                break;
            default:
                titleView.setText(R.string.live_status_section_storage_internal);
                break;
        }
    }

}
