/*
 * Abstract card that builds a shared frame for activity panels: a title of at most two lines,
 * ellipsized at the end, and a vertical content container added after it. Both are created and
 * added in the constructor. Subclasses reach the title, the container, the resources and the 8 dp
 * margin through protected fields, and fill the container themselves.
 */
package nextapp.sp.ui.view.process;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;

public abstract class ActivityCard extends CardView {
    protected final TextView titleView;
    protected final LinearLayout contentView;
    protected final Resources resources = getResources();
    protected final int margin;

    protected ActivityCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.cardStyle);

        // Computed first because the title layout below uses half of it as its left margin.
        margin = LayoutHelper.dpToPixels(context, 8);

        int horizontalPadding = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int titlePadding = resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);

        titleView = new TextView(context);
        titleView.setTextSize(15);
        titleView.setTypeface(TextSpans.sansSerifLightTypeface);
        titleView.setTextColor(resources.getColor(R.color.subheadingText));
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams titleParams = LayoutHelper.createFrameLayoutParams(false, false);
        titleParams.leftMargin = margin / 2;
        titleView.setLayoutParams(titleParams);
        addView(titleView);

        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        // Horizontal and vertical padding come from the card dimension resources, so content is
        // inset on all four sides.
        contentView.setPadding(horizontalPadding, titlePadding, horizontalPadding, titlePadding);
        addView(contentView);
    }

    /**
     * Returns 15 sp in pixels for the current display, the same size as the title text, since
     * setTextSize with no unit uses sp.
     */
    protected int getTitleMargin() {
        return LayoutHelper.spToPixels(getContext(), 15);
    }
}
