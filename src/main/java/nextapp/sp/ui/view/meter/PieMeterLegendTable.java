/*
 * Builds a large PieMeter and a three-column legend table from a PieDataSource. setData clears the
 * view and rebuilds both from scratch, so the palette, shadow and percent text color setters only
 * take effect at the next setData call. Each row shows a colored marker with the slice's
 * percentage share, then two texts from the data source. Each marker's color comes from the
 * palette by the same index as its slice.
 */
package nextapp.sp.ui.view.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;

public class PieMeterLegendTable extends LinearLayout {
    
    /* Default slice colors. */
    private static final int[] DEFAULT_PALETTE = {
        0xfffce94f,
        0xfffcaf3e,
        0xff8ae234,
        0xff729fcf,
        0xffad7fa8,
        0xffef2929,
        0xffe9b96e,
        0xff7f7f7f
    };

    private final Context context;
    private final Resources resources;
    
    private final int padding;
    private int[] palette = DEFAULT_PALETTE;
    /**
     * The default 0 equals Color.TRANSPARENT, which leaves each marker to pick black or white text
     * from its background.
     */
    private int percentTextColor;
    private boolean shadowEnabled = false;
    private int shadowColor = 0x5f000000;
    
    public PieMeterLegendTable(Context context) {
        super(context);
        this.context = context;
        resources = getResources();
        padding = LayoutHelper.spToPixels(context, 10);
        setOrientation(VERTICAL);
    }


    @SuppressLint("RtlHardcoded")
    public void setData(PieDataSource data) {
        
        // Discards the previous meter and table so repeated calls do not stack views.
        removeAllViews();
        
        PieMeter meter = new PieMeter(context);
        meter.setShadowEnabled(shadowEnabled);
        meter.setShadowColor(shadowColor);
        meter.setSize(resources.getDimensionPixelSize(R.dimen.pie_meter_large_size));
        meter.setThickness(resources.getDimensionPixelSize(R.dimen.pie_meter_large_thickness));
        meter.setColors(palette);
        
        int count = data.getCount();
        float[] values = new float[count];
        
        float total = 0;
        for (int i = 0; i < values.length; i++) {
            // Negative values count as zero in both the slices and the total.
            values[i] = Math.max(0, data.getValue(i));
            total += values[i];
        }
        
        meter.setValues(values);
        LayoutParams meterParams = LayoutHelper.createLinearLayoutParams(true, false);
        meterParams.gravity = Gravity.CENTER_HORIZONTAL;
        meterParams.topMargin = padding;
        meterParams.bottomMargin = padding;
        meter.setLayoutParams(meterParams);
        
        TableLayout legendTable = new TableLayout(context);
        // Column 1, the middle cell of each row, stretches into spare width and shrinks when the
        // row is too wide.
        legendTable.setColumnShrinkable(1, true);
        legendTable.setColumnStretchable(1, true);
        legendTable.setLayoutParams(LayoutHelper.createLinearLayoutParams(true, false));
        for (int i = 0; i < values.length; i++) {
            TableRow row = new TableRow(context);
            row.setBackgroundColor(Color.TRANSPARENT);
            
            PercentageLabel marker = new PercentageLabel(context);
            // Skipped for TRANSPARENT so the marker keeps choosing contrasting text itself.
            if (percentTextColor != Color.TRANSPARENT) {
                marker.setTextColor(percentTextColor);
            }
            // Gives each value's share of the total in percent, so values 1, 1 and 2 give 25, 25
            // and 50. When the total is zero each division is 0/0, giving NaN, which Math.round
            // turns into 0, so every marker reads "0%".
            marker.setValue(values[i] * 100 / total);
            // Indexes past the palette's end wrap around, so with eight colors slice 8 reuses the
            // first color.
            marker.setBackgroundColor(palette[i % palette.length]);
            marker.setLayoutParams(LayoutHelper.createTableRowLayoutParams(false, true));
            row.addView(marker);
            
            TextView nameLabel = new TextView(context);
            TableRow.LayoutParams nameLabelParams = LayoutHelper.createTableRowLayoutParams(true, false);
            nameLabelParams.setMargins(padding, 0, padding, 0);
            nameLabel.setLayoutParams(nameLabelParams);
            nameLabel.setText(data.getValueText(i));
            row.addView(nameLabel);
            
            TextView valueLabel = new TextView(context);
            valueLabel.setTextColor(resources.getColor(R.color.legendTableValue));
            valueLabel.setText(data.getName(i));
            TableRow.LayoutParams valueLabelParams = LayoutHelper.createTableRowLayoutParams(false, false);
            valueLabelParams.gravity = Gravity.RIGHT;
            valueLabel.setLayoutParams(valueLabelParams);
            row.addView(valueLabel);
            
            legendTable.addView(row);
        }
        
        // The meter is added first so it sits above the legend in this vertical layout.
        addView(meter);
        addView(legendTable);
    }

    public void setPalette(int[] palette) {
        this.palette = palette;
    }
    
    public void setPercentTextColor(int percentTextColor) {
        this.percentTextColor = percentTextColor;
    }
    
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }
    
    public void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
    }
    
    public interface PieDataSource {
        int getCount();
        CharSequence getName(int index);
        CharSequence getValueText(int index);
        float getValue(int index);
    }
}
