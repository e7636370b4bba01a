/*
 * Builds a two-column table of label and content rows, full-width rows and subheaders, each added
 * at the bottom as a TableRow. Every add method ends in addRow(View, View), addFullRow or
 * addSubheader. These share createRow for the top gap, and the first two pick a striped background
 * from the current child count, so subheaders also shift the stripe. A label id of 0 means no
 * label, and addTextRow treats a content id of 0 as no text. Weights, colors and header padding
 * are read when a row is built, so they must be set before the rows they should affect.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.StyleResources;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;

public class InfoTable extends TableLayout {
    private final int unusedOffset;
    private boolean backgroundLight;
    private Drawable headerBackground;
    private Drawable headerLeadBackground;
    private int headerBackgroundColor;
    private int headerPadding;
    private int itemEvenBackgroundColor;
    private int itemOddBackgroundColor;
    /**
     * Column weights; 0 leaves the cell at its own width, while any other value gives the cell
     * width 0 and that weight in addRow.
     */
    private int labelWeight;
    private int contentWeight;
    /**
     * Side margin for cells and padding for labels, 10 sp in pixels.
     */
    private final int cellMargin;
    /**
     * Subheader text color; 0 keeps LabelView's own color.
     */
    private int subheadingTextColor;
    private Drawable subheaderBackground;
    private int subheaderBackgroundColor;
    private Drawable subheaderLeadBackground;

    public InfoTable(Context context) {
        this(context, null);
    }

    public InfoTable(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public InfoTable(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet);
        
        this.labelWeight = 0;
        this.contentWeight = 0;
        this.unusedOffset = 0;
        this.subheadingTextColor = 0;
        this.backgroundLight = false;

        // Defaults are a 3 sp gap above subheaders and a 10 sp cell margin, both converted to
        // pixels for this display.
        headerPadding = LayoutHelper.spToPixels(context, 3);
        cellMargin = LayoutHelper.spToPixels(context, 10);

        // Both columns stretch to fill the width, and only the content column may shrink, so the
        // content column gives up width when a row is too wide.
        setColumnStretchable(0, true);
        setColumnStretchable(1, true);
        setColumnShrinkable(1, true);
        
        // Reads the first attribute of the MeterStyles.InfoTable set, falling back to defStyleAttr
        // and then to the InfoTable style. The array is recycled in finally, so it is returned
        // even if reading fails. Because Color.BLACK is non-zero, subheaders get an explicit color
        // unless the style or setSubheadingTextColor supplies 0.
        TypedArray a = context.obtainStyledAttributes(attributeSet, StyleResources.MeterStyles.InfoTable, defStyleAttr, R.style.InfoTable);
        try {
            subheadingTextColor = a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * Gives the row full width and the height of its content; the gap is added only when the table
     * already has a child, so the first row sits flush at the top.
     */
    private TableRow createRow(int topMargin) {
        TableRow row = new TableRow(getContext());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (getChildCount() > 0) {
            layoutParams.topMargin = topMargin;
        }
        row.setLayoutParams(layoutParams);
        return row;
    }

    public TableRow addTitleRow(int title) {
        return addSubheader(getResources().getString(title));
    }

    public TableRow addRow(int label, int content) {
        return addRow(label == 0 ? null : getResources().getString(label),
                getResources().getString(content));
    }

    public TableRow addRow(int label, View content) {
        return addRow(label == 0 ? null : getResources().getString(label), content);
    }

    public TableRow addRow(int label, CharSequence content) {
        return addRow(label == 0 ? null : getResources().getString(label), content);
    }

    public TableRow addFullRow(View fullRowContent) {
        return addFullRow(fullRowContent, true, true);
    }

    /**
     * The label weight applies only to a non-null label, and the content always gets the right
     * cell margin. Without a label, the content spans both columns and also takes a left margin.
     */
    public TableRow addRow(View label, View content) {
        TableRow row = createRow(1);
        if (label != null) {
            if (this.labelWeight != 0) {
                TableRow.LayoutParams layoutParams = LayoutHelper.createTableRowLayoutParams(false, false);
                layoutParams.width = 0;
                layoutParams.weight = this.labelWeight;
                label.setLayoutParams(layoutParams);
            }
            row.addView(label);
        }
        row.addView(content);
        TableRow.LayoutParams layoutParams2 = LayoutHelper.createTableRowLayoutParams(false, false);
        layoutParams2.rightMargin = this.cellMargin;
        if (this.contentWeight != 0) {
            layoutParams2.width = 0;
            layoutParams2.weight = this.contentWeight;
        }
        if (label == null) {
            layoutParams2.span = 2;
            layoutParams2.leftMargin = this.cellMargin;
        }
        content.setLayoutParams(layoutParams2);

        // The stripe color comes from the child count before this row is added: with 0, 2 or 4
        // rows already present the even color is used, with 1, 3 or 5 the odd one. A color of 0
        // leaves the row without a background.
        int backgroundColor;
        if (getChildCount() % 2 == 1) {
            backgroundColor = this.itemOddBackgroundColor;
        } else {
            backgroundColor = this.itemEvenBackgroundColor;
        }
        if (backgroundColor != 0) {
            row.setBackgroundColor(backgroundColor);
        }
        addView(row);
        return row;
    }

    /**
     * The content spans both columns at full width; margin puts the cell margin on both sides, and
     * background chooses whether the row takes part in the striping.
     */
    public TableRow addFullRow(View fullRowContent, boolean margin, boolean background) {
        TableRow row = createRow(1);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 2;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (margin) {
            layoutParams.leftMargin = this.cellMargin;
            layoutParams.rightMargin = this.cellMargin;
        }

        fullRowContent.setLayoutParams(layoutParams);
        row.addView(fullRowContent);

        if (background) {
            int backgroundColor;
            if (getChildCount() % 2 == 1) {
                backgroundColor = this.itemOddBackgroundColor;
            } else {
                backgroundColor = this.itemEvenBackgroundColor;
            }
            if (backgroundColor != 0) {
                row.setBackgroundColor(backgroundColor);
            }
        }
        addView(row);
        return row;
    }

    /**
     * Spaced by headerPadding rather than the 1 pixel used by other rows, and holds a LabelView of
     * SUB size spanning both columns.
     */
    public TableRow addSubheader(CharSequence subheading) {
        TableRow row = createRow(this.headerPadding);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 2;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        LabelView labelView = new LabelView(getContext());
        labelView.setType(LabelView.LabelSize.SUB);
        // The label is told whether the table sits on a light background, using the value
        // setBackgroundLight held at the time of the call.
        labelView.setBackgroundLight(this.backgroundLight);
        labelView.setLayoutParams(layoutParams);
        labelView.setText(subheading);
        if (this.subheadingTextColor != 0) {
            labelView.setTextColor(this.subheadingTextColor);
        }
        row.addView(labelView);
        addView(row);
        return row;
    }

    public TableRow addRow(CharSequence label, View content) {
        TextView labelView;
        if (label == null) {
            labelView = null;
        } else {
            labelView = new TextView(getContext());
            labelView.setTypeface(TextSpans.sansSerifLightTypeface);
            labelView.setPadding(this.cellMargin, 0, this.cellMargin, 0);
            labelView.setText(label);
        }
        return addRow(labelView, content);
    }

    public TableRow addRow(CharSequence label, CharSequence content) {
        TextView contentView = new TextView(getContext());
        contentView.setText(content);
        return addRow(label, contentView);
    }

    public TableRow addTextRow(int content) {
        return addTextRow(content == 0 ? null : getResources().getString(content));
    }

    public TableRow addTextRow(CharSequence content) {
        TextView textView = new TextView(getContext());
        textView.setText(content);
        return addFullRow(textView);
    }

    /**
     * Affects only rows added after the call; existing rows keep their layout params.
     */
    public void setColumnWeights(int labelWeight, int contentWeight) {
        this.labelWeight = labelWeight;
        this.contentWeight = contentWeight;
    }

    public Drawable getHeaderBackground() {
        return headerBackground;
    }

    public int getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public Drawable getHeaderLeadBackground() {
        return headerLeadBackground;
    }

    public int getItemEvenBackgroundColor() {
        return itemEvenBackgroundColor;
    }

    public int getItemOddBackgroundColor() {
        return itemOddBackgroundColor;
    }

    public Drawable getSubheaderBackground() {
        return subheaderBackground;
    }

    public int getSubheaderBackgroundColor() {
        return subheaderBackgroundColor;
    }

    public Drawable getSubheaderLeadBackground() {
        return subheaderLeadBackground;
    }

    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
    }

    public void setHeaderBackground(Drawable headerBackground) {
        this.headerBackground = headerBackground;
    }

    public void setHeaderLeadBackground(Drawable headerLeadBackground) {
        this.headerLeadBackground = headerLeadBackground;
    }

    /**
     * Takes sp and stores pixels, unlike the other setters, which store their values as given.
     */
    public void setHeaderPadding(int headerPadding) {
        this.headerPadding = LayoutHelper.spToPixels(getContext(), headerPadding);
    }

    public void setItemEvenBackgroundColor(int itemEvenBackgroundColor) {
        this.itemEvenBackgroundColor = itemEvenBackgroundColor;
    }

    public void setItemOddBackgroundColor(int itemOddBackgroundColor) {
        this.itemOddBackgroundColor = itemOddBackgroundColor;
    }

    public void setSubheaderBackground(Drawable subheaderBackground) {
        this.subheaderBackground = subheaderBackground;
    }

    public void setSubheaderBackgroundColor(int subheaderBackgroundColor) {
        this.subheaderBackgroundColor = subheaderBackgroundColor;
    }

    public void setSubheaderLeadBackground(Drawable subheaderLeadBackground) {
        this.subheaderLeadBackground = subheaderLeadBackground;
    }

    public void setSubheadingTextColor(int cardSubheadingColor) {
        this.subheadingTextColor = cardSubheadingColor;
    }
}
