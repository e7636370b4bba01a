/*
 * Lays a PieMeter and a Legend side by side and forwards each setting to one or the other. Values
 * and colors go to both, so each slice and its legend block share an index. The legend sits in a
 * vertically centered container that subclasses can reach through legendContainer.
 */
package nextapp.sp.ui.view.meter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import nextapp.sp.ui.actions.LayoutHelper;

/**
 * Custom arrangement of components consisting of a pie meter and a legend.
 * Simplifies the coordination of the meter and legend behavior.
 */
public class PieMeterWithLegend extends LinearLayout {

    private final PieMeter pieMeter;
    private final Legend legend;

    /**
     * Protected, so subclasses can place extra views in the same vertical column as the legend.
     */
    protected final LinearLayout legendContainer;

    public PieMeterWithLegend(final Context context) {
        this(context, null);
    }

    public PieMeterWithLegend(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Children line up in the order added: the meter first, then the legend column.
        setOrientation(HORIZONTAL);

        pieMeter = new PieMeter(context);
        pieMeter.setStartAngle(270);
        // The default size is 80dp; setPieMeterSize replaces it.
        pieMeter.setSize(LayoutHelper.dpToPixels(context, 80));
        LayoutParams layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        // A 5sp gap separates the meter from the legend.
        layoutParams.rightMargin = LayoutHelper.spToPixels(context, 5);
        pieMeter.setLayoutParams(layoutParams);
        addView(pieMeter);

        legendContainer = new LinearLayout(context);
        legendContainer.setOrientation(VERTICAL);
        layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
        // Centers the legend column vertically within the row.
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        legendContainer.setLayoutParams(layoutParams);
        addView(legendContainer);

        legend = new Legend(context);
        legend.setLayoutParams(LayoutHelper.createLinearLayoutParams(false, false));
        legendContainer.addView(legend);
    }

    /**
     * @param values Determines the relative area of each slice that is drawn on
     *               the pie meter.
     */
    public void setValues(final float[] values) {
        // The same array goes to both, so slice i and legend entry i describe the same value.
        pieMeter.setValues(values);
        legend.setValues(values);
    }

    /**
     * Assigns colors and names to be used in legend.
     * @param colors Colors to apply to slices of pie meter and legend blocks.
     * @param names Names to display in legend.
     */
    public void setColorsAndNames(final int[] colors, final String[] names) {
        pieMeter.setColors(colors);
        // With null names only the meter's colors change; the legend keeps its earlier colors and
        // names.
        if (names != null) {
            legend.setColors(colors);
            legend.setNames(names);
        }
        // Asks for a new layout, since new names may change the legend's measured size.
        requestLayout();
    }

    /**
     * The legend-prefixed and plain text setters go to the legend, while the PieMeter-prefixed,
     * inside radius and shadow setters go to the meter.
     */
    public void setColumnCount(final int columnCount) {
        legend.setColumnCount(columnCount);
    }

    public void setInsideRadiusPercent(final int insideRadiusPercent) {
        pieMeter.setInsideRadiusPercent(insideRadiusPercent);
    }

    public void setLegendBlockTextColor(final int color) {
        legend.setBlockTextColor(color);
    }

    public void setLegendBlockWidth(final int blockWidth) {
        legend.setBlockWidth(blockWidth);
    }

    public void setLegendColumnSpacing(final int columnSpacing) {
        legend.setColumnSpacing(columnSpacing);
    }

    public void setLegendItemCount(final int itemCount) {
        legend.setItemCount(itemCount);
    }

    public void setLegendMargin(final int margin) {
        legend.setMargin(margin);
    }

    public void setLegendMeasureText(final String measureText) {
        legend.setMeasureText(measureText);
    }

    public void setPieMeterInsideText(final CharSequence text) {
        pieMeter.setInsideText(text);
    }

    public void setPieMeterInsideTextColor(final int color) {
        pieMeter.setInsideTextColor(color);
    }

    public void setPieMeterInsideTextSize(final float insideTextSize) {
        pieMeter.setInsideTextSize(insideTextSize);
    }

    public void setPieMeterInsideTextTypeface(final Typeface typeface) {
        pieMeter.setInsideTextTypeface(typeface);
    }

    public void setPieMeterSize(final int size) {
        pieMeter.setSize(size);
    }

    public void setPieMeterThickness(final int thickness) {
        pieMeter.setThickness(thickness);
    }

    public void setShadowColor(final int shadowColor) {
        pieMeter.setShadowColor(shadowColor);
    }

    public void setShadowEnabled(final boolean shadowEnabled) {
        pieMeter.setShadowEnabled(shadowEnabled);
    }

    public void setTextColor(final int color) {
        legend.setTextColor(color);
    }

    public void setTextSize(final float textSize) {
        legend.setTextSize(textSize);
    }
}
