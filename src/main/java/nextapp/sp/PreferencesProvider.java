/*
 * Gives implementing screens a way to hand out the app's settings.
 */
package nextapp.sp;

public interface PreferencesProvider {

    AppPreferences getPreferences();
}
