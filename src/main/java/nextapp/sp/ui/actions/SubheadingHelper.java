/*
 * Adds a small subheading label to a CardView. The resource-id overload resolves the string and
 * passes it to the text overload, which builds a 12sp light TextView and places it at the card's
 * top-left with a 4 dp inset. Each call adds another view rather than replacing an earlier
 * subheading.
 */
package nextapp.sp.ui.actions;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import nextapp.sp.R;

public final class SubheadingHelper {
    public static void setSubheadingText(CardView cardView, int textId) {
        setSubheadingText(cardView, cardView.getResources().getString(textId));
    }

    public static void setSubheadingText(CardView cardView, String text) {
        Context context = cardView.getContext();
        TextView subheading = new TextView(context);
        subheading.setTextSize(12.0f);
        subheading.setTextColor(context.getResources().getColor(R.color.subheadingText));
        subheading.setTypeface(TextSpans.sansSerifLightTypeface);
        subheading.setText(text);
        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fllp.topMargin = fllp.leftMargin = LayoutHelper.dpToPixels(context, 4);
        subheading.setLayoutParams(fllp);
        cardView.addView(subheading);
    }
}
