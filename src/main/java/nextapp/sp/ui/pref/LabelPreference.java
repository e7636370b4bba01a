/*
 * A Preference subclass that adds no behavior; the single-argument constructor passes null
 * attributes.
 */
package nextapp.sp.ui.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class LabelPreference extends Preference {
    public LabelPreference(Context context) {
        this(context, null);
    }

    public LabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
