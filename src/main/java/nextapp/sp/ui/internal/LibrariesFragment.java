/*
 * Shows an introductory text, then one card per library with its developer, license, purpose and
 * an optional tappable site. All content is built in buildContent, and loadData has nothing to
 * fetch.
 */
package nextapp.sp.ui.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.PaddedInfoTable;

/**
 * Lists the libraries and platforms the application uses.
 */
public class LibrariesFragment
extends LoadingFragment {

    /**
     * Adds the library name as a text item, then a card whose table is built when the card is
     * rendered. The parameters are final so the renderer can read them, and the license is passed
     * as a string resource id, not as text.
     */
    private void addLibraryCard(final String libraryName, final String developer, final String site, final int license, final String purpose) {
        final Context context = getContext();
        CardListView cardListView = getContentView();

        cardListView.addText(libraryName);
        cardListView.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(context);
                table.addRow(R.string.about_prompt_developer, developer);
                table.addRow(R.string.about_prompt_license, license);
                table.addRow(R.string.about_prompt_purpose, purpose);
                // With a null site the row is left out. Otherwise, tapping the text opens the
                // address through ACTION_VIEW, so the address has to parse as a URI with a scheme.
                if (site != null) {
                    TextView tv = new TextView(context);
                    tv.setText(site);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
                        }
                    });
                    table.addRow(R.string.about_prompt_site, tv);
                }
                cardView.addView(table);
            }
        });
    }

    public static LibrariesFragment scheduleContentRefresh() {
        return new LibrariesFragment();
    }

    @Override
    public void loadData() {
    }

    @Override
    public void buildContent() {
        CardListView cardListView = getContentView();
        TextView tv = new TextView(getContext());
        tv.setText(R.string.about_libraries_description);
        cardListView.addViewItem(tv);
        addLibraryCard("Android Platform", "Open Handset Alliance / Google, Inc.", "http://android.com", R.string.about_license_apache, "Mobile Platform");

        // Called after every item has been added, so the list shows them all.
        cardListView.updateAdapter();
    }
}
