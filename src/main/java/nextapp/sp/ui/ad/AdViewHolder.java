/*
 * Wraps an ad card so a RecyclerView can show it as one row.
 */
package nextapp.sp.ui.ad;

import android.support.v7.widget.RecyclerView;

public class AdViewHolder extends RecyclerView.ViewHolder {

    public AdViewHolder(BaseAdCard card) {
        super(card);
    }
}
