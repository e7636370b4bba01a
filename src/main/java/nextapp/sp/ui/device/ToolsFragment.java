/*
 * Shows one settings card holding a grid of six buttons, each of which asks ProcessActions to open
 * a system settings screen or send a code, with a note below the grid. Each handler shows a
 * snackbar on the tapped button when its ProcessActions call returns false. Nothing is loaded
 * beforehand, so loadData is empty and all work happens in buildContent and the card's render
 * step.
 */
package nextapp.sp.ui.device;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.ButtonGridLayout;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.CardListView.CardRenderer;

public class ToolsFragment extends LoadingFragment {

    /**
     * Returns a new fragment with no arguments; it does not schedule anything itself.
     */
    public static ToolsFragment scheduleContentRefresh() {
        return new ToolsFragment();
    }

    /**
     * Nothing to load; the card is built only from resources.
     */
    @Override
    public void loadData() {
    }

    @Override
    public void buildContent() {
        // 8 dp converted to pixels, used for the note's margins.
        final int padding = LayoutHelper.dpToPixels(getContext(), 8);

        CardListView cardListView = getContentView();
        // Clearing first means a repeated build replaces the card rather than adding a second
        // copy.
        cardListView.clear();

        cardListView.addTextResource(R.string.device_tools_heading_settings);

        cardListView.addCard(new CardRenderer() {
            @Override
            public void render(CardView cardView) {
                LinearLayout content = new LinearLayout(getContext());
                content.setOrientation(LinearLayout.VERTICAL);
                cardView.addView(content);

                ButtonGridLayout buttonLayout = new ButtonGridLayout(getContext());
                // Each button pairs a label, an icon and a handler; the handlers differ only in
                // which ProcessActions call they make.
                buttonLayout.addButton(R.string.device_tools_option_developer_options,
                        R.drawable.ic_tools_developer, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ProcessActions.openDevelopmentSettings(getContext())) {
                                    // A false result means the action could not be started; the
                                    // duration 0 is Snackbar's LENGTH_LONG.
                                    Snackbar.make(v, R.string.device_tools_error_activity, 0).show();
                                }
                            }
                        });
                buttonLayout.addButton(R.string.device_tools_option_testing_settings,
                        R.drawable.ic_tools_testing, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same failure handling as above, with a code-sending call in
                                // place of a settings screen.
                                if (!ProcessActions.sendSecretCode4636(getContext())) {
                                    Snackbar.make(v, R.string.device_tools_error_activity, 0).show();
                                }
                            }
                        });
                buttonLayout.addButton(R.string.device_tools_option_usage_stats,
                        R.drawable.ic_tools_usage, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ProcessActions.openUsageAccessSettings(getContext())) {
                                    Snackbar.make(v, R.string.device_tools_error_activity, 0).show();
                                }
                            }
                        });
                buttonLayout.addButton(R.string.device_tools_option_accessibility_settings,
                        R.drawable.ic_tools_accessibility, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ProcessActions.openAccessibilitySettings(getContext())) {
                                    Snackbar.make(v, R.string.device_tools_error_activity, 0).show();
                                }
                            }
                        });
                buttonLayout.addButton(R.string.device_tools_option_google_play_services_debug,
                        R.drawable.ic_tools_play, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ProcessActions.sendSecretCode426(getContext())) {
                                    Snackbar.make(v, R.string.device_tools_error_activity, 0).show();
                                }
                            }
                        });
                buttonLayout.addButton(R.string.device_tools_option_google_partner_setup_debug,
                        R.drawable.ic_tools_play, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ProcessActions.sendSecretCode759(getContext())) {
                                    Snackbar.make(v, R.string.device_tools_error_activity, 0).show();
                                }
                            }
                        });

                // Called once all buttons are added, before the grid is attached to the card.
                buttonLayout.fillRow();

                content.addView(buttonLayout);

                TextView sizeNotesView = new TextView(getContext());
                // The bottom margin is half the others, e.g. 8 px when padding works out to 16 px.
                sizeNotesView.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true,
                        padding, padding, padding, padding / 2));
                sizeNotesView.setText(R.string.device_tools_note_settings);
                content.addView(sizeNotesView);
            }
        });

        cardListView.updateAdapter();
    }
}
