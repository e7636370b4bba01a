/*
 * Pairs a small fixed text label with a switch in a horizontal layout. Each change to the switch's
 * checked state is passed to one optional listener, which receives this wrapper and the new state.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;

public class LabeledSwitch extends LinearLayout {
    /**
     * Called when the switch state changes, whether the user flips it or setChecked changes it.
     */
    public interface ChangeListener {
        void onChanged(LabeledSwitch source, boolean checked);
    }

    private final SwitchCompat switchView;

    private ChangeListener changeListener;

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        TextView label = new TextView(context);
        // Wrap-content sizing with vertical centering keeps the label lined up against the taller
        // switch.
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(labelLayoutParams);
        // The label text and its small size are set only here, and no setter changes them.
        label.setText(R.string.zoom_switch_label);
        label.setTextSize(9);
        addView(label);

        switchView = new SwitchCompat(context);
        // The inner listener ignores its arguments and reads the state back through isChecked, so
        // listeners always see the value the switch now holds.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyChanged();
            }
        });
        addView(switchView);
    }

    private void notifyChanged() {
        // When no listener is set, state changes pass with no callback.
        if (changeListener != null) {
            changeListener.onChanged(this, isChecked());
        }
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    /**
     * Replaces any earlier listener, and passing null stops notifications.
     */
    public void setOnChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
