package nextapp.sp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;

/**
 * Horizontal row with a title and an optional trailing text. Both always share one text color.
 */
public class LabelView extends LinearLayout {
    private static final int highlightColor = TextSpans.supportsSansSerifLight ? 0xafffffff : 0x5fffffff;

    private boolean backgroundLight = true;

    private TextView trailingView;

    private LabelSize type = LabelSize.DEFAULT;

    private int textColorOverride = 0;

    private final TextView titleView;

    public LabelView(Context context) {
        this(context, null);
    }

    /**
     * Create a label view
     */
    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        titleView = new TextView(context);
        titleView.setTextSize(type.textSize);
        titleView.setTypeface(TextSpans.sansSerifLightTypeface);
        addView(titleView);
    }

    private void updateColors() {
        int textColor;
        // A zero override means no override, so setTextColor(0) restores the automatic color.
        if (textColorOverride == 0) {
            // The alpha of highlightColor is kept and RGB is forced to black or white: 0x5fffffff
            // & 0xff000000 gives 0x5f000000 on a light background.
            textColor = highlightColor & (backgroundLight ? 0xff000000 : 0xffffffff);
        } else {
            textColor = textColorOverride;
        }

        titleView.setTextColor(textColor);

        if (trailingView != null) {
            trailingView.setTextColor(textColor);
        }
    }

    /**
     * The trailing view is created on the first trailing-text call and never removed; later calls
     * only change its text.
     */
    private void ensureTrailingView() {
        if (trailingView != null) return;

        trailingView = new TextView(getContext());
        int xmargin = LayoutHelper.spToPixels(getContext(), 10);
        trailingView.setTextSize(type.trailingTextSize);

        // A 10sp left margin separates the trailing text from the title.
        trailingView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(false, xmargin, 0, 0, 0));

        trailingView.setTypeface(TextSpans.sansSerifLightTypeface);
        addView(trailingView);
        // A view created after a color change still picks up the current color.
        updateColors();
    }

    /**
     * Adjust the color of text in the label view for use on a dark/light background.
     * 
     * @param backgroundLight true if the background on which the label is being
     *            drawn is light
     */
    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
        updateColors();
    }

    /**
     * @see android.widget.TextView#setText(int)
     */
    public void setText(int text) {
        titleView.setText(text);
    }

    /**
     * @see android.widget.TextView#setText(java.lang.CharSequence)
     */
    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    /**
     * @see android.widget.TextView#setTextColor(int)
     */
    public void setTextColor(int color) {
        textColorOverride = color;
        updateColors();
    }

    /**
     * Set the trailing text for this view.
     * 
     * @param resId The trailing resource ID. If 0, then the trailing text is removed.
     */
    public void setTrailingText(int resId) {
        ensureTrailingView();
        // A resId of 0 clears the text but keeps the view and its margin.
        trailingView.setText(resId == 0 ? null : getResources().getString(resId));
    }

    /**
     * Set the trailing text for this view.
     * 
     * @param charSequence The trailing text.
     */
    public void setTrailingText(CharSequence charSequence) {
        ensureTrailingView();
        trailingView.setText(charSequence);
    }

    /**
     * Set the type of the LabelView.
     * 
     * @param type Type.
     */
    public void setType(LabelSize type) {
        this.type = type;
        // The new size reaches an existing trailing view here; one created later reads type in
        // ensureTrailingView.
        titleView.setTextSize(type.textSize);
        if (trailingView != null) {
            trailingView.setTextSize(type.trailingTextSize);
        }
    }

    public enum LabelSize {
        /**
         * Title size and trailing size, in sp as TextView.setTextSize(float) takes them.
         */
        DEFAULT(20, 12),

        SUB(16, 10);

        private final float textSize;

        private final float trailingTextSize;

        private LabelSize(float textSize, float trailingTextSize) {
            this.textSize = textSize;
            this.trailingTextSize = trailingTextSize;
        }
    }
}
