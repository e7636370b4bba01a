/*
 * A text bar styled for use below an action bar. It has themed background and text colors, a light
 * sans-serif typeface, centered text, even 8dp padding and a back arrow drawn on the left.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;

public class SubActionBar extends AppCompatTextView {
    public SubActionBar(Context context) {
        this(context, null);
    }

    public SubActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        // The padding is converted to pixels once here, so it scales with screen density.
        int padding = LayoutHelper.dpToPixels(context, 8);
        setBackgroundColor(resources.getColor(R.color.subActionBar));
        setTextColor(resources.getColor(R.color.subActionBarText));
        setPadding(padding, padding, padding, padding);
        setTypeface(TextSpans.sansSerifLightTypeface);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The arrow is fixed at construction, so callers supply only the text.
        setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_header_back),
                null, null, null);
    }
}
