/*
 * A CardView with the app's card style, used by AdManager as the frame around a served ad.
 */
package nextapp.sp.ui.ad;

import android.content.Context;
import android.support.v7.widget.CardView;

import nextapp.sp.R;

public class BaseAdCard extends CardView {

    public BaseAdCard(Context context) {
        super(context, null, R.attr.cardStyle);
    }
}
