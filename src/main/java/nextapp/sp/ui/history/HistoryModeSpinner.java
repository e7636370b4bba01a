/*
 * Text view acting as a drop-down selector for a history chart mode, where each mode is a single
 * bit flag. A tap opens a popup menu listing only the modes whose bit is set in the available item
 * mask. Picking one calls setMode, which updates the label and stored mode, and then the listener
 * is told the current mode. The mask should be set before setMode or the menu are used, since both
 * filter on it. The initial mode 2 shows no label until setMode is called.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;

public class HistoryModeSpinner extends AppCompatTextView {

	// Mode values are bit flags, matched against the available item mask.
	private int mode = 2;
	/**
	 * With the default of zero the menu comes up empty and setMode ignores every value.
	 */
	private int availableItemMask = 0;
	private ModeChangeListener modeChangeListener;

	public HistoryModeSpinner(Context context) {
		this(context, null);
	}

	public HistoryModeSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		int padding = LayoutHelper.dpToPixels(context, 8);
		setBackgroundColor(resources.getColor(R.color.subActionBar2));
		setTextColor(resources.getColor(R.color.subActionBarText));
		setPadding(padding, padding, padding, padding);
		setTypeface(TextSpans.sansSerifLightTypeface);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_range_bar_drop_down), null);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showModeMenu();
			}
		});
	}

	private void showModeMenu() {
		PopupMenu modeMenu;
		modeMenu = new PopupMenu(getContext(), this, Gravity.END, 0, R.style.DropdownPopupMenu);
		Menu menu = modeMenu.getMenu();
		// Menu item ids are the mode flags themselves, so the click handler can pass getItemId
		// straight to setMode; the call order here is the display order.
		addMenuItem(menu, 1, R.string.historychart_mode_menu_important);
		addMenuItem(menu, 16, R.string.historychart_mode_menu_power);
		addMenuItem(menu, 2, R.string.historychart_mode_menu_cpu);
		addMenuItem(menu, 4, R.string.historychart_mode_menu_cpu_all);
		addMenuItem(menu, 8, R.string.historychart_mode_menu_user);
		addMenuItem(menu, 32, R.string.historychart_mode_menu_wake_lock);

		modeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				setMode(item.getItemId());
				if (modeChangeListener != null) {
					// The listener gets the field, not the item id, so if setMode rejected the id
					// the listener still fires with the previous mode.
					modeChangeListener.onModeChanged(mode);
				}

				return true;
			}
		});

		modeMenu.show();
	}

	private void addMenuItem(Menu menu, int menuItemId, int resId) {
		// Example: mask 19 (1|2|16) with id 4 gives 19 & 4 = 0, so that item is left out.
		if ((availableItemMask & menuItemId) == 0) return;
		menu.add(Menu.NONE, menuItemId, Menu.NONE, resId);
	}

	public void setAvailableItemMask(int availableItemMask) {
		this.availableItemMask = availableItemMask;
	}

	public void setMode(int mode) {
		// A combined value such as 3 passes this check when any bit overlaps the mask, but then
		// falls to the default case and changes nothing.
		if ((availableItemMask & mode) == 0) return;

		int textId;
		switch (mode) {
			case 1:
				textId = R.string.historychart_mode_important;
				break;
			case 16:
				textId = R.string.historychart_mode_power;
				break;
			case 2:
				textId = R.string.historychart_mode_cpu;
				break;
			case 4:
				textId = R.string.historychart_mode_cpu_all;
				break;
			case 8:
				textId = R.string.historychart_mode_user;
				break;
			case 32:
				textId = R.string.historychart_mode_wake_lock;
				break;
			default:
				return;
		}

		setText(textId);
		// The mode is stored only after a label was found, so unmatched values never reach the
		// field.
		this.mode = mode;
	}

	public void setOnModeChangeListener(ModeChangeListener modeChangeListener) {
		this.modeChangeListener = modeChangeListener;
	}

	public static interface ModeChangeListener {

		void onModeChanged(int mode);
	}
}
