/*
 * Pie meter for storage that shows the used and free amounts in the resource colours for internal
 * storage, starting at 270 degrees and sized by the medium pie dimensions, with the used
 * percentage as inside text.
 */
package nextapp.sp.ui.view.process;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import nextapp.sp.R;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.view.meter.PieMeter;

public class StoragePieMeter extends PieMeter {

    public StoragePieMeter(Context context) {
        this(context, null);
    }

    public StoragePieMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();

        setColors(new int[]{
                res.getColor(R.color.meter_storage_internal_used),
                res.getColor(R.color.meter_storage_internal_free)
        });
        setStartAngle(270f);
        setSize(res.getDimensionPixelSize(R.dimen.pie_meter_medium_size));
        setThickness(res.getDimensionPixelSize(R.dimen.pie_meter_medium_thickness));
    }

    /**
     * Takes used and total in the same unit. The segments are used and total minus used, and the
     * inside text is the used percentage: for example, 3 of 4 gives 75.
     */
    public void setUsage(long used, long total) {
        float usedRatio = 100f * used / total;
        setValues(new float[]{used, total - used});
        setInsideText(TextSpans.formatPercent(usedRatio));
    }
}
