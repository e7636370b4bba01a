/*
 * An InfoTable preset for cards: styled through infoTableStyle, with label and content columns
 * weighted 2 to 3, subheaders told the background is light, and padding on all sides from the card
 * margin dimensions.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.content.res.Resources;

import nextapp.sp.R;

public class PaddedInfoTable extends InfoTable {
    public PaddedInfoTable(Context context) {
        super(context, null, R.attr.infoTableStyle);
        Resources resources = getResources();
        setColumnWeights(2, 3);
        setBackgroundLight(true);
        int paddingVertical = resources.getDimensionPixelSize(R.dimen.card_vertical_margin);
        int paddingHorizontal = resources.getDimensionPixelSize(R.dimen.card_horizontal_margin);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
    }
}
