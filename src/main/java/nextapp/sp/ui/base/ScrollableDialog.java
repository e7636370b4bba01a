/*
 * Alert dialog whose body is a ButtonGridLayout inside a ScrollView, so a long grid of buttons
 * scrolls; subclasses add buttons through addButton.
 */
package nextapp.sp.ui.base;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import nextapp.sp.R;
import nextapp.sp.ui.view.ButtonGridLayout;

public abstract class ScrollableDialog extends android.support.v7.app.AlertDialog {
    private final ButtonGridLayout contentView;
    
    public ScrollableDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        
        // The grid goes inside the ScrollView, and the ScrollView becomes the dialog's view.
        ScrollView scrollView = new ScrollView(context);
        contentView = new ButtonGridLayout(context);
        scrollView.addView(contentView);
        
        setView(scrollView);
    }
    
    protected void addButton(int textId, int graphicId, View.OnClickListener listener) {
        contentView.addButton(textId, graphicId, listener);
    }
    
    protected void clearContent() {
        // Delegates to the grid's fillRow().
        contentView.fillRow();
    }
}
