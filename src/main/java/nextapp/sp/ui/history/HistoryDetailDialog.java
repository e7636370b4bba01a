/*
 * Shows an alert dialog describing a numeric uid. The static show method builds the dialog, fills
 * its title and message from the uid, then displays it. A uid that maps to a known system id gets
 * its display name as title and its user name in the message; any other uid is titled with the
 * formatted number alone.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import nextapp.sp.R;
import nextapp.sp.hardware.SystemId;

public class HistoryDetailDialog extends AlertDialog {
	
	private HistoryDetailDialog(Context context) {
		super(context, R.style.AlertDialogStyle);
		// The null listener leaves the close button with no action of its own beyond closing the
		// dialog.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.generic_close), (DialogInterface.OnClickListener) null);
	}
	
	public static void show(Context context, int uid) {
		HistoryDetailDialog dialog = new HistoryDetailDialog(context);
		dialog.bindUid(uid);
		dialog.show();
	}
	
	private void bindUid(int uid) {
		SystemId s = SystemId.fromId(uid);
		StringBuilder message = new StringBuilder();
		// The system description text opens the message in both branches.
		message.append(getContext().getString(R.string.system_id_system_description));

		if (s == null) {
			setTitle(getContext().getString(R.string.uid_format, String.valueOf(uid)));
		} else {
			setTitle(s.getDisplayName(getContext()));
			message.append("\n\n");
			message.append(s.userName);
			message.append(" (").append(getContext().getString(R.string.uid_format, String.valueOf(uid))).append(")");
		}
		setMessage(message);
		setIcon(R.drawable.ic_consbox_shell);
	}
}
