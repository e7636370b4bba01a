package nextapp.sp.ui.widget;

import nextapp.sp.R;

/**
 * Configures the battery history, consumption and usage history widgets. They have no settings,
 * but they are part of the upgrade, so placing one goes through the licence check.
 */
public class HistoryWidgetConfigureActivity extends WidgetConfigureActivity {

    public HistoryWidgetConfigureActivity() {
        super(R.layout.widget_configure_history, R.string.aw_history_title, true);
    }

    @Override
    protected boolean isConfigured() {
        return true;
    }
}
