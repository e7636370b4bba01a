package nextapp.sp.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.az;
import android.view.View;

public class MarginDecoration extends az.h {
    private final int margin;

    public MarginDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void a(Rect outRect, View view, az parent, az.u state) {
        super.a(outRect, view, parent, state);
        // Every side gets the same margin, replacing whatever the superclass call put in outRect.
        outRect.top = margin;
        outRect.left = margin;
        outRect.right = margin;
        outRect.bottom = margin;
    }
}
