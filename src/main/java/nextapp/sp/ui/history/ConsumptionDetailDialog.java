/*
 * Shows one power category's label, icon and description in an alert dialog with a close button.
 * show() builds the dialog, fills it, then displays it. A key that maps to no category still shows
 * a dialog, with only the close button.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import nextapp.sp.R;
import nextapp.sp.process.PowerCategory;
import nextapp.sp.process.ProcessKey;

public class ConsumptionDetailDialog extends AlertDialog {
    private ConsumptionDetailDialog(Context context) {
        super(context, R.style.AlertDialogStyle);

        // A button with a null listener simply dismisses the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.generic_close), (DialogInterface.OnClickListener) null);
    }

    private void showDetails(ProcessKey category) {
        PowerCategory c = PowerCategory.fromKey(category);
        if (c == null) {
            return;
        }

        setTitle(c.labelRes);
        setIcon(c.iconRes);
        setMessage(getContext().getString(c.descRes));
    }

    public static void show(Context context, ProcessKey category) {
        ConsumptionDetailDialog dialog = new ConsumptionDetailDialog(context);
        dialog.showDetails(category);
        dialog.show();
    }
}
