/*
 * Arranges clickable icon-over-text buttons into rows of a set column count by stacking horizontal
 * row layouts inside a vertical layout. addButton adds to the current row, or starts a new row
 * when that row is full. fillRow then pads the last row with blank weighted cells, so its buttons
 * stay as wide as the ones above.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;

public class ButtonGridLayout extends LinearLayout {
    /**
     * Set this before adding buttons, because rows already built keep the number of children they
     * have.
     */
    private int columnCount = 2;

    private LinearLayout currentRow;

    public ButtonGridLayout(Context context) {
        this(context, null);
    }

    public ButtonGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void fillRow() {
        if (currentRow == null) {
            return;
        }
        // A single row has nothing to line up with, so its buttons keep sharing the full width.
        if (getChildCount() == 1) {
            return;
        }
        // Each blank cell has the same weight of 1 as a button, so a last row with one of two
        // buttons gets one blank half.
        while (currentRow.getChildCount() < columnCount) {
            TextView blankTextView = new TextView(getContext());
            blankTextView
                    .setLayoutParams(LayoutHelper.createWeightedLinearLayoutParams(true, false, 1));
            currentRow.addView(blankTextView);
        }
    }

    public void addButton(int titleResourceId, int iconResourceId, OnClickListener clickListener) {
        TextView buttonView = new TextView(getContext(), null, R.attr.contextTextViewStyle);
        buttonView.setText(titleResourceId);
        buttonView.setCompoundDrawablesWithIntrinsicBounds(0, iconResourceId, 0, 0);
        buttonView.setOnClickListener(clickListener);
        buttonView.setLayoutParams(LayoutHelper.createWeightedLinearLayoutParams(true, false, 1));

        // With two columns, the third button finds a row that already holds two children, so it
        // opens a second row.
        if (currentRow == null || currentRow.getChildCount() >= columnCount) {
            currentRow = new LinearLayout(getContext());
            addView(currentRow);
        }
        currentRow.addView(buttonView);
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }
}
