/*
 * Builds a fixed set of cards and fills them from a meter snapshot. The constructor lays the cards
 * out in rows of at most three (portrait) or six (landscape), or in one horizontal row when fewer
 * cards than that are requested. bind writes a label, a color, one mode-selected value and an icon
 * into each card, blanks unused cards, and turns the last card into an "other" total when the
 * snapshot has fewer entries than cards. Each bound card carries its ProcessKey as a view tag,
 * which the shared click listener passes to the OnAppClickListener. names records the package each
 * card shows, so late icon loads can be discarded.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.PackageEntry;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.process.ProcessLabels;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.ui.chart.MeterModel;
import nextapp.sp.ui.chart.ProcessSnapshot;
import nextapp.sp.util.Util;

class AppUsageGrid extends LinearLayout {
    interface OnAppClickListener {
        void onAppClick(ProcessKey processKey);
    }

    private final int count;
    private final Handler handler;
    private OnAppClickListener listener;
    private final String[] names;
    private final TopAppCardView[] cards;
    private final Resources resources;
    private final Context context;

    /**
     * i is the card count and fixes the size of cards and names for the grid's lifetime; bind
     * needs it to be at least 1, since both of its final branches use cards[count - 1].
     */
    AppUsageGrid(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet);
        resources = getResources();
        this.context = getContext();
        count = i;
        handler = new Handler();
        setClipToPadding(false);

        // Example: 7 cards in portrait is not compact, so the loop fills rows of 3, 3 and 1; 2
        // cards make this view the single horizontal row; exactly 3 still takes the vertical path
        // with one inner row.
        int maxItemsPerRow = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 3;

        // All cards fit in a single row.
        boolean compactMode = this.count < maxItemsPerRow;

        LinearLayout curRow;

        if (compactMode) {
            setOrientation(HORIZONTAL);
            curRow = this;
        } else {
            setOrientation(VERTICAL);
            curRow = new LinearLayout(context);
            addView(curRow);
        }
        cards = new TopAppCardView[this.count];
        // Shared by every card. Cards with a null tag (reset or "other" cards) are ignored, as are
        // clicks before a listener is set.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                Object obj = view.getTag();
                if (obj == null) {
                    return;
                }
                ProcessKey key = (ProcessKey) obj;
                listener.onAppClick(key);
            }
        };
        names = new String[this.count];
        for (int idx = 0; idx < this.count; idx++) {
            // A new inner row starts once the current one holds maxItemsPerRow cards; in compact
            // mode every card goes straight into this view.
            if (!compactMode && curRow.getChildCount() >= maxItemsPerRow) {
                curRow = new LinearLayout(context);
                addView(curRow);
            }
            TopAppCardView card = new TopAppCardView(context);
            card.setClipToPadding(false);
            card.setOnClickListener(clickListener);
            LinearLayout.LayoutParams layoutParams = LayoutHelper.createWeightedLinearLayoutParams(true, false, 1);
            int margin = getResources().getDimensionPixelSize(R.dimen.card_element_margin);
            layoutParams.setMargins(margin, margin, margin, margin);
            card.setLayoutParams(layoutParams);
            curRow.addView(card);
            cards[idx] = card;
        }
    }

    /**
     * Binds the first min(count, entries) snapshot entries, in order, to cards; mode 16 routes to
     * setPowerUse(count), 32 to setWakeTime(hidden), 8 to setForegroundTime(amount), anything else
     * to setUsage(percent). Example with 6 cards and 4 entries: cards 0–3 are bound, card 4 is
     * reset, card 5 shows "other".
     */
    void bind(final PackageRegistry packageRegistry, MeterModel.MeterUpdate meterUpdate, int mode) {
        int min = Math.min(count, meterUpdate.snapshot.entries.size());
        for (int i = 0; i < min; i++) {
            final int index = i;
            ProcessSnapshot.SnapshotEntry entry = meterUpdate.snapshot.entries.get(i);
            // Recorded before any icon request, so a later callback can tell whether this card was
            // rebound to another package.
            names[index] = entry.key.packageName;
            cards[i].setTag(entry.key);
            cards[i].setName(ProcessLabels.getLabel(context, packageRegistry, entry.key));
            cards[i].setColor(entry.colorIndex);
            switch (mode) {
                case 16:
                    cards[i].setPowerUse(entry.count);
                    break;

                case 32:
                    cards[i].setWakeTime(entry.hidden);
                    break;

                case 8:
                    cards[i].setForegroundTime(entry.amount);
                    break;

                default:
                    cards[i].setUsage(entry.percent);
                    break;

            }
            // Icon order: a resource id from ProcessLabels first, then a cached or asynchronously
            // loaded package icon, then the default app drawable.
            int iconRes = ProcessLabels.getIconRes(packageRegistry, entry.key);
            if (iconRes != 0) {
                cards[i].setIcon(getResources().getDrawable(iconRes));
                continue;
            }
            String packageName = ProcessLabels.getPackageName(packageRegistry, entry.key);
            if (packageName != null) {
                Drawable icon = IconLoader.getCached("mini", packageName);
                if (icon == null) {
                    // Load asynchronously; apply only if the card still shows the same package.
                    IconLoader.load(getContext(), "mini", new PackageEntry(packageName), new IconLoader.IconCallback() {
                        @Override
                        public void onIconLoaded(final AppEntry appEntry, final Drawable icon) {
                            // Posted to the handler made in the constructor, so the card changes
                            // on that thread's looper.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Util.equalsNullSafe(names[index], appEntry.getPackageName())) {
                                        cards[index].setIcon(icon);
                                    }
                                }
                            });
                        }
                    });
                    continue;
                } else {
                    cards[i].setIcon(icon);
                    continue;
                }
            } else {
                cards[i].setIcon(getResources().getDrawable(R.drawable.ic_app_default));
            }
        }

        // Cards without an entry are cleared and untagged so clicks on them do nothing; the last
        // card is handled below.
        for (int i = min; i < count - 1; i++) {
            cards[i].reset();
            cards[i].setTag(null);
        }

        // The last card shows the remaining total as "other".
        if (meterUpdate.snapshot.entries.size() < count) {
            TopAppCardView cardView = cards[count - 1];
            cardView.setIcon(null);
            cardView.setName(resources.getString(R.string.historychart_app_other));
            cardView.setColor(resources.getColor(R.color.meter_processor_base));
            cardView.setTag(null);
            switch (mode) {
                case 16:
                    cardView.setPowerUse(meterUpdate.snapshot.totalCount);
                    break;

                case 32:
                    cardView.setWakeTime(meterUpdate.snapshot.totalHidden);
                    break;

                case 8:
                    cardView.setForegroundTime(meterUpdate.snapshot.otherValue);
                    break;

                default:
                    cardView.setUsage(meterUpdate.snapshot.total);
                    break;

            }
        } else {
            // Otherwise the last card is reset and its tag cleared.
            cards[count - 1].reset();
            cards[count - 1].setTag(null);
        }
    }

    void setOnAppClickListener(OnAppClickListener OnAppClickListener) {
        listener = OnAppClickListener;
    }
}
