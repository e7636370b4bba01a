/*
 * Collapsible card whose action button opens DebugSetupActivity; a tap anywhere else on the card
 * toggles its content between shown and hidden. The starting state is read from AppPreferences.
 * Only a toggle by the user writes the new state back, so restoring it at construction leaves the
 * stored value untouched. The expanded flag and the three child views are kept in step only
 * through setExpanded.
 */
package nextapp.sp.ui.overview;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.ui.setup.DebugSetupActivity;

public class EnhancedStatsOverviewCard extends CardView {

    /**
     * This default is overwritten in the constructor by setExpanded, so it is never what the user
     * first sees.
     */
    private boolean expanded = true;
    private final LinearLayout contentLayout;
    private final TextView showLabel;
    private final TextView hideLabel;
    private final AppPreferences settings;

    public EnhancedStatsOverviewCard(final Context context) {
        this(context, null);
    }

    public EnhancedStatsOverviewCard(final Context context, final AttributeSet attrs) {
        super(context, attrs, R.attr.cardStyle);

        settings = AppPreferences.from(context);

        inflate(context, R.layout.layout_enhanced_stats_start_card, this);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        showLabel = (TextView) findViewById(R.id.show);
        hideLabel = (TextView) findViewById(R.id.hide);

        // Passing false restores the saved state without writing it back to the preferences.
        setExpanded(settings.isEnhancedStatsAlertCardVisible(), false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                setExpanded(!expanded, true);
            }
        });

        final Button action = (Button) findViewById(R.id.action);
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DebugSetupActivity.class);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * When collapsed, the content and the hide label are GONE and the show label is visible; when
     * expanded, it is the reverse. The two labels are never visible together.
     */
    private void setExpanded(final boolean value, final boolean explicitUserAction) {
        expanded = value;
        contentLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        showLabel.setVisibility(expanded ? View.GONE : View.VISIBLE);
        hideLabel.setVisibility(expanded ? View.VISIBLE : View.GONE);

        // Only user taps persist the new state; the call from the constructor passes false.
        if (explicitUserAction) {
            settings.setEnhancedStatsAlertCardVisible(expanded);
        }
    }
}
