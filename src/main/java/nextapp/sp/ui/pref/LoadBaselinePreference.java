/*
 * Opens LoadBaselineDialog when clicked, preselects the persisted int, and persists the new
 * baseline when the user presses OK. Cancel leaves the stored value unchanged.
 */
package nextapp.sp.ui.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class LoadBaselinePreference extends Preference {
    public LoadBaselinePreference(Context context) {
        this(context, null);
    }

    public LoadBaselinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // With nothing stored, the default -1 selects the "Automatic" entry, which is also what is
        // persisted when "Automatic" is chosen.
        int persistedBaseline = getPersistedInt(-1);

        LoadBaselineDialog dialog = new LoadBaselineDialog(getContext());
        dialog.setBaseline(persistedBaseline);
        dialog.setBaselineListener(new LoadBaselineDialog.BaselineListener() {
            @Override
            public void onBaselineSet(int baseline) {
                // Persist new value
                persistInt(baseline);
            }
        });
        dialog.show();
    }
}
