/*
 * Card that shows four app counts from a PackageRegistry: enabled user apps, enabled system apps,
 * recent installs and updated apps. A caller passes an already loaded registry to update, which
 * hands its four count fields to setCounts to be written as decimal text.
 */
package nextapp.sp.ui.overview;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.process.PackageRegistry;

public class AppsOverviewCard extends CardView {

    public AppsOverviewCard(final Context context) {
        this(context, null);
    }

    public AppsOverviewCard(final Context context, final AttributeSet attrs) {
        // Passing R.attr.cardStyle as the default style attribute lets the theme supply this
        // card's look.
        super(context, attrs, R.attr.cardStyle);
        View.inflate(getContext(), R.layout.layout_apps_overview_card, this);
    }

    /**
     * Views are looked up by id on each call, so the layout inflated in the constructor must hold
     * all four ids or setText throws a NullPointerException.
     */
    private void setCounts(final int user, final int system, final int newApps, final int updates) {
        ((TextView) findViewById(R.id.apps_user)).setText(String.valueOf(user));
        ((TextView) findViewById(R.id.apps_system)).setText(String.valueOf(system));
        ((TextView) findViewById(R.id.apps_new)).setText(String.valueOf(newApps));
        ((TextView) findViewById(R.id.apps_updated)).setText(String.valueOf(updates));
    }

    public void update(final PackageRegistry summary) {
        setCounts(summary.enabledUserCount, summary.enabledSystemCount, summary.recentInstallCount, summary.updatedCount);
    }
}
