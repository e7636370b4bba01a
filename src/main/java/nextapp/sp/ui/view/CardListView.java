/*
 * Shows a vertical RecyclerView list that mixes three kinds of entries: styled text lines, cards
 * whose content a caller-supplied renderer draws, and views the caller creates. Callers queue
 * entries into one list with the add methods, then updateAdapter wraps that same list in a new
 * CardAdapter and installs it. The adapter asks each entry for its type constant and builds the
 * matching holder for that type. On bind it hands the entry to the holder, which casts it back to
 * its own item class. The order of the list is the order on screen.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextapp.sp.R;
import nextapp.sp.ui.actions.TextSpans;

public class CardListView extends RecyclerView {
    /**
     * Callback that fills a card; each time the card is bound it gets that card's CardView,
     * already emptied of earlier children.
     */
    public interface CardRenderer {
        public void render(CardView cardView);
    }

    /**
     * Entry in the list; getType must return one of the TYPE_ constants, since the adapter chooses
     * a holder by that value.
     */
    public interface ListItem {
        public int getType();
    }

    private class CardItem implements ListItem {
        private final CardRenderer renderer;

        private CardItem(CardRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public int getType() {
            return TYPE_CARD;
        }
    }

    private class TextItem implements ListItem {
        private final CharSequence text;

        private TextItem(CharSequence text) {
            this.text = text;
        }

        @Override
        public int getType() {
            return TYPE_TEXT;
        }
    }

    private class ViewItem implements ListItem {
        private final View view;

        private ViewItem(View view) {
            this.view = view;
        }

        @Override
        public int getType() {
            return TYPE_VIEW;
        }
    }

    /**
     * Adapter over the list passed in, held by reference, so it reads the view's own items field
     * rather than a snapshot.
     */
    private static class CardAdapter extends RecyclerView.Adapter {
        private final List<ListItem> items;

        private CardAdapter(List<ListItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Maps a view type to a fresh holder; for any value other than the three TYPE_ constants
         * it returns null.
         */
        public BaseHolder createHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_TEXT: {
                    return TextHolder.create(parent.getContext());
                }

                case TYPE_VIEW: {
                    return ViewItemHolder.create(parent.getContext());
                }

                case TYPE_CARD: {
                    return CardHolder.create(parent.getContext());
                }
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindItem((BaseHolder) holder, position);
        }

        /**
         * The holder was created for this position's type, so the cast inside its bind matches the
         * item at this position.
         */
        public void bindItem(BaseHolder holder, final int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(final int position) {
            return items.get(position).getType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * View-type codes returned by the item classes and switched on in createHolder; they must stay
     * distinct.
     */
    private static final int TYPE_CARD = 1;
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_VIEW = 3;
    private final List<ListItem> items = new ArrayList<ListItem>();

    public CardListView(Context context) {
        this(context, null);
    }

    public CardListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Entries stack vertically, one per row, through a LinearLayoutManager.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);

        // Spacing between entries comes from the card_element_margin dimension, converted to whole
        // pixels, and a MarginDecoration applies it.
        int marginPx = getResources().getDimensionPixelSize(R.dimen.card_element_margin);
        addItemDecoration(new MarginDecoration(marginPx));
    }

    /**
     * The add methods and clear change only the list; the list on screen picks up the change when
     * updateAdapter installs a new adapter.
     */
    public void addText(CharSequence text) {
        this.items.add(new TextItem(text));
    }

    public void addCard(CardRenderer cardRenderer) {
        this.items.add(new CardItem(cardRenderer));
    }

    public void addTextResource(int descriptionResourceId) {
        this.addText(getContext().getString(descriptionResourceId));
    }

    public void addViewItem(View view) {
        this.items.add(new ViewItem(view));
    }

    public void clear() {
        this.items.clear();
    }

    /**
     * Builds a new adapter on each call, so every holder is created again; call it after a batch
     * of add or clear calls.
     */
    public void updateAdapter() {
        CardAdapter adapter = new CardAdapter(this.items);
        this.setAdapter(adapter);
    }

    private static abstract class BaseHolder extends RecyclerView.ViewHolder {
        private BaseHolder(View view) {
            super(view);
        }

        public abstract void bind(ListItem item);
    }

    private static class CardHolder extends BaseHolder {
        private final CardView card;

        private CardHolder(CardView card) {
            super(card);
            this.card = card;
        }

        /**
         * Cards fill the row width and wrap their content height, and they are styled through the
         * cardStyle theme attribute.
         */
        private static BaseHolder create(Context context) {
            CardView cardView = new CardView(context, null, R.attr.cardStyle);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            cardView.setLayoutParams(layoutParams);
            return new CardHolder(cardView);
        }

        @Override
        public void bind(ListItem item) {
            // Holders are reused for other card entries, so children left from the last render are
            // removed before the renderer adds its own.
            card.removeAllViews();
            CardItem ci = (CardItem) item;
            ci.renderer.render(this.card);
        }
    }

    private static class TextHolder extends BaseHolder {
        private final TextView text;

        private TextHolder(TextView textView) {
            super(textView);
            text = textView;
        }

        public static BaseHolder create(Context context) {
            // Text entries are white, size 24 in the default scaled units, in the light sans-serif
            // face.
            TextView textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(24);
            textView.setTypeface(TextSpans.sansSerifLightTypeface);
            return new TextHolder(textView);
        }

        @Override
        public void bind(ListItem item) {
            TextItem textItem = (TextItem) item;
            text.setText(textItem.text);
        }
    }

    private static class ViewItemHolder extends BaseHolder {
        private final FrameLayout frame;

        private ViewItemHolder(FrameLayout frameParam) {
            super(frameParam);
            this.frame = frameParam;
        }

        public static BaseHolder create(Context context) {
            FrameLayout frameParam = new FrameLayout(context);
            frameParam.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            frameParam.setClipToPadding(false);
            return new ViewItemHolder(frameParam);
        }

        @Override
        public void bind(ListItem item) {
            ViewItem viewItem = (ViewItem) item;
            View view = viewItem.view;
            // A view can have only one parent, so the caller's view is first detached from
            // wherever it sits, including another holder's frame after recycling; adding it while
            // it is still attached would throw.
            ViewGroup viewParent = (ViewGroup) view.getParent();
            if (viewParent != null) {
                viewParent.removeView(view);
            }
            // Empties the frame so it holds just this entry's view.
            frame.removeAllViews();
            frame.addView(view);
        }
    }
}
