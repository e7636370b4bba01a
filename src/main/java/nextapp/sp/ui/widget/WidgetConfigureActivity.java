/*
 * Base activity for configuring a newly placed widget. A subclass supplies its settings layout,
 * title, whether a Plus license is required, and the isConfigured check. onCreate reports
 * cancellation first, inflates the settings into the shared screen, reads the widget id, and
 * offers an upgrade when a required license is missing. The floating button calls
 * finishWithResult, which returns RESULT_OK with the widget id only when the license and
 * isConfigured checks pass. Per-widget preferences use keys of the form "appwidget_<id>_<name>",
 * and clearWidgetPreferences deletes them by that prefix.
 */
package nextapp.sp.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

import nextapp.sp.License;
import nextapp.sp.R;
import nextapp.sp.ui.internal.UpgradeActivity;

/**
 * Widget configuration activity superclass.
 */
public abstract class WidgetConfigureActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Widget 7 with name "theme" gives "appwidget_7_theme". clearWidgetPreferences relies on this
     * exact prefix format.
     */
    protected static String getPreferenceKey(int appWidgetId, String name) {
        return "appwidget_" + appWidgetId + "_" + name;
    }

    /**
     * Removes all widget-related preferences for the specified widget.
     */
    protected static void clearWidgetPreferences(Context context, String preferenceFile, int widgetId) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        // The key set is copied so that the removals below are staged on the editor while
        // iterating a separate collection.
        Set<String> preferenceKeys = new HashSet<String>(sharedPrefs.getAll().keySet());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The trailing underscore keeps widget 1 from matching keys of widget 12: "appwidget_1_"
        // is not a prefix of "appwidget_12_x".
        String prefix = "appwidget_" + widgetId + "_";
        for(String key : preferenceKeys) {
            if(key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        // apply commits the removals asynchronously, so the method returns before they reach
        // storage.
        editor.apply();
    }

    private final int layoutId;

    private final boolean requiresPlus;

    private final int titleId;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; onCreate
     * finishes immediately in that case.
     */
    protected int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Set when the Plus-required dialog is shown, so subclasses can tell that the upgrade path was
     * offered.
     */
    protected boolean upgradeShown = false;

    protected WidgetConfigureActivity(int layoutId, int titleId, boolean requiresPlus) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.requiresPlus = requiresPlus;
    }

    /**
     * Performs the checks required before finishing the widget configure
     * activity.
     *
     * @return True if the activity may finish.
     */
    protected abstract boolean isConfigured();

    /**
     * Does nothing, and leaves the activity open, while a required license is invalid or
     * isConfigured returns false. Otherwise the result carries the widget id that the widget host
     * expects.
     */
    protected final void finishWithResult() {
        if(requiresPlus && !License.getLicenseStatus(this).valid) {
            return;
        }

        if(!isConfigured()) {
            return;
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report cancellation unless the configuration is completed.
        setResult(RESULT_CANCELED);
        // Runs before anything else can finish the activity, so backing out or failing any check
        // leaves RESULT_CANCELED and the host discards the new widget.
        setContentView(R.layout.widget_configure);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(titleId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        LinearLayout content = (LinearLayout) findViewById(R.id.content_layout);

        // Inflate the widget-specific settings into the content area.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(layoutId, content);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they aren't configuring a widget, bail
        if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Both dialog buttons finish the activity without setting RESULT_OK, so choosing to
        // upgrade also cancels this widget placement.
        if(requiresPlus && !License.getLicenseStatus(this).valid) {
            upgradeShown = true;
            new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(R.string.aw_plus_required_dialog_title)
                .setMessage(R.string.aw_plus_required_dialog_message)
                .setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(WidgetConfigureActivity.this, UpgradeActivity.class));
                        finish();
                    }
                })
                .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
        }
    }
}
