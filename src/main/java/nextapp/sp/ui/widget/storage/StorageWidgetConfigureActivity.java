/*
 * Lets the user pick one storage root, with the primary one checked by default, and stores its
 * path per widget id in a private preference file before redrawing the storage widgets. getPath
 * and clearPreferences let StorageWidget read and clear the same file.
 */
package nextapp.sp.ui.widget.storage;

import android.content.Context;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import nextapp.sp.R;
import nextapp.sp.storage.StorageRoot;
import nextapp.sp.storage.StorageRoots;
import nextapp.sp.ui.widget.WidgetConfigureActivity;

/**
 * Chooses the storage volume a StorageWidget shows; the primary volume is checked first.
 */
public class StorageWidgetConfigureActivity extends WidgetConfigureActivity {

    private static final String PREFERENCE_FILE = "widget_storage";

    static String getPath(Context context, int appWidgetId) {
        // Without a stored path, the primary root's path is used.
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).getString(getPreferenceKey(appWidgetId, "path"),
                StorageRoots.getInstance(context).getPrimaryRoot().getPath());
    }

    static void clearPreferences(Context context, int appWidgetId) {
        clearWidgetPreferences(context, PREFERENCE_FILE, appWidgetId);
    }

    private RadioGroup rootsGroup;

    public StorageWidgetConfigureActivity() {
        super(R.layout.widget_configure_storage, R.string.aw_storage_name, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootsGroup = (RadioGroup) findViewById(R.id.storage_roots);
        StorageRoots storageRoots = StorageRoots.getInstance(this);
        for (StorageRoot root : storageRoots.getRoots()) {
            RadioButton button = new RadioButton(this);
            button.setText(root.getPath());
            button.setTag(root.getPath());
            rootsGroup.addView(button);
            // check needs the button's id. RadioGroup gives a generated id to a child that has
            // none when it is added, so the button must be added before this call.
            if (root.equals(storageRoots.getPrimaryRoot())) {
                rootsGroup.check(button.getId());
            }
        }
    }

    @Override
    protected boolean isConfigured() {
        // With nothing checked the id is -1, findViewById finds no view, and configuration is
        // refused.
        RadioButton checked = (RadioButton) findViewById(rootsGroup.getCheckedRadioButtonId());
        if (checked == null) {
            return false;
        }
        // apply updates the in-memory preferences at once, so the forced refresh below already
        // reads the new path.
        getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE).edit()
                .putString(getPreferenceKey(appWidgetId, "path"), (String) checked.getTag()).apply();
        StorageWidget.refresh(this, true);
        return true;
    }
}
