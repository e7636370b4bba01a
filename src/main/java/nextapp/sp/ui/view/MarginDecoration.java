/*
 * Gives every RecyclerView item the same inset on all four sides. Two neighbouring items therefore
 * end up twice the margin apart, while the list edges get one margin.
 */
package nextapp.sp.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MarginDecoration extends RecyclerView.ItemDecoration {
    private final int margin;

    /**
     * The margin is in pixels.
     */
    public MarginDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.top = margin;
        outRect.left = margin;
        outRect.right = margin;
        outRect.bottom = margin;
    }
}
