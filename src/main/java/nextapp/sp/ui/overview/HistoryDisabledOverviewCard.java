/*
 * Static card with no data of its own, which OverviewFragment adds in place of the history card
 * when history is disabled. It only inflates its layout.
 */
package nextapp.sp.ui.overview;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;

import nextapp.sp.R;

public class HistoryDisabledOverviewCard extends CardView {

    public HistoryDisabledOverviewCard(Context context) {
        this(context, null);
    }

    public HistoryDisabledOverviewCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.cardStyle);

        View.inflate(getContext(), R.layout.layout_history_disabled_card, this);
        // Lets children draw into the card's padding instead of being clipped at it.
        setClipToPadding(false);
    }
}
