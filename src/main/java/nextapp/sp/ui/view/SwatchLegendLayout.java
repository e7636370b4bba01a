/*
 * Builds a color legend in a grid where each entry fills two cells: a small colored square and
 * then an uppercase label. Entries are added one at a time through addItem, or all at once from a
 * SwatchModel that setModel reads by index up to its count. The column count is given in entries
 * and doubled inside the layout to allow for the two-cell pairing.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextapp.sp.ui.actions.LayoutHelper;

public class SwatchLegendLayout extends GridLayout {
    /**
     * Colors and labels are kept in parallel lists that add always grows together, so one index
     * selects a matching pair.
     */
    public static class SimpleSwatchModel implements SwatchModel {
        private final List<Integer> colors = new ArrayList<Integer>();

        private final List<CharSequence> labels = new ArrayList<CharSequence>();

        public void add(int color, CharSequence label) {
            colors.add(color);
            labels.add(label);
        }

        @Override
        public int getColor(int index) {
            return colors.get(index);
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public CharSequence getLabel(int index) {
            return labels.get(index);
        }
    }

    public interface SwatchModel {
        int getColor(int index);

        int getCount();

        CharSequence getLabel(int index);
    }

    /**
     * This is the base spacing step, 5dp in pixels, and the swatch size and its margins are
     * multiples of it.
     */
    private final int unitSize;

    private SwatchModel model;

    public SwatchLegendLayout(Context context) {
        this(context, null);
    }

    public SwatchLegendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        unitSize = LayoutHelper.dpToPixels(context, 5);
        setColumns(2);
    }

    public void addItem(int color, CharSequence labelText) {
        Context context = getContext();

        View swatch = new View(context);
        swatch.setBackgroundColor(color);
        GridLayout.LayoutParams swatchLayoutParams = new GridLayout.LayoutParams();
        // With a 10px unit, the swatch is 30px square, with 50px before it and 10px between it and
        // its label.
        swatchLayoutParams.width = swatchLayoutParams.height = unitSize * 3;
        android.support.v4.view.MarginLayoutParamsCompat.setMarginStart(swatchLayoutParams, unitSize * 5);
        android.support.v4.view.MarginLayoutParamsCompat.setMarginEnd(swatchLayoutParams, unitSize);
        swatchLayoutParams.setGravity(Gravity.CENTER_VERTICAL);
        swatch.setLayoutParams(swatchLayoutParams);
        addView(swatch);

        TextView labelView = new TextView(context);
        labelView.setAllCaps(true);
        labelView.setTextSize(11);
        // The shadow scales with font scaling: if 10sp is 20px, shadowScale is 1, which gives a
        // radius of 2 and a 1px offset down and to the right.
        float shadowScale = LayoutHelper.spToPixels(context, 10) / 20f;
        labelView.setShadowLayer(2 * shadowScale, shadowScale, shadowScale, 0x4f000000);

        labelView.setText(labelText);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        int textColor;
        // A color bright enough (HSV value above 0.3) colors its own label, and darker colors use
        // a fixed grey so the text stays readable.
        if (hsv[2] > .3f) {
            textColor = color;
        } else {
            textColor = 0xff8f8f8f;
        }
        labelView.setTextColor(textColor);
        addView(labelView);
    }

    public void setColumns(int columns) {
        // Each entry takes two grid columns, so setColumns(3) gives six grid columns.
        setColumnCount(columns * 2);
    }

    public void setModel(SwatchModel model) {
        // Only a different model instance triggers a rebuild, so changing the contents of the
        // current model and setting it again leaves the views unchanged.
        if (this.model == model) {
            return;
        }
        this.model = model;

        removeAllViews();

        // A null model leaves the legend empty once the old views are removed.
        if (model == null) return;

        int count = model.getCount();
        for (int i = 0; i < count; i++) {
            int color = model.getColor(i);
            CharSequence label = model.getLabel(i);
            addItem(color, label);
        }
    }
}
