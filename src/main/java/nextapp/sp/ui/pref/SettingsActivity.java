/*
 * Loads the preference screen from XML and attaches click handlers to two entries that open
 * dialogs instead of storing a value.
 */
package nextapp.sp.ui.pref;

import android.os.Bundle;
import android.preference.Preference;

import nextapp.sp.R;

/**
 * The settings screen: preferences.xml, whose values AppPreferences reads. The two root entries
 * open their dialogs.
 */
public class SettingsActivity extends ThemedPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The keys must match entries defined in preferences.xml, since findPreference looks them
        // up by key in the screen just loaded.
        findPreference("enhancedStats").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EnhancedStatsDialog.show(SettingsActivity.this, null);
                // Returning true marks the click as handled.
                return true;
            }
        });
        findPreference("foregroundUsage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ForegroundUsageDialog.show(SettingsActivity.this, null);
                return true;
            }
        });
    }
}
