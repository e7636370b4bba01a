/*
 * Static helpers that convert dp and sp to pixels, read the screen size class and display metrics,
 * build layout parameters for frame, linear and table-row containers, and measure a view's offset
 * from its root view. In the boolean pairs, m or w picks the width and n picks the height: true
 * gives MATCH_PARENT and false gives WRAP_CONTENT.
 */
package nextapp.sp.ui.actions;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import nextapp.sp.util.PlotSize;

public final class LayoutHelper {
    public static int dpToPixels(Context context, int dp) {
        Resources res = context.getResources();
        // applyDimension scales by the display density and the cast truncates, so 1 dp at density
        // 1.5 gives 1 pixel, not 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    public static int getScreenLayoutSize(Resources resources) {
        // Masking keeps only the size bits: 0 for undefined, then 1 to 4 for small, normal, large
        // and xlarge.
        return resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static DisplayMetrics getDisplayMetrics2(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static FrameLayout.LayoutParams createFrameLayoutParams(boolean m, boolean n) {
        return new FrameLayout.LayoutParams(m ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, n ? LayoutParams.MATCH_PARENT
                : LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams createLinearLayoutParams(boolean m, boolean n) {
        return new LinearLayout.LayoutParams(m ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, n ? LayoutParams.MATCH_PARENT
                : LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only the width can be chosen here; the height is always WRAP_CONTENT, and the margin is
     * taken as pixels as given.
     */
    public static LinearLayout.LayoutParams createLinearLayoutParamsTopMargin(boolean w, int marginPx) {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        llp.topMargin = marginPx;
        return llp;
    }

    /**
     * Margins are stored as given, in pixels, with no dp conversion.
     */
    public static android.widget.LinearLayout.LayoutParams createLinearLayoutParamsWithMargins(boolean w, int left, int top, int right,
            int bottom) {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        llp.leftMargin = left;
        llp.topMargin = top;
        llp.rightMargin = right;
        llp.bottomMargin = bottom;
        return llp;
    }

    public static TableRow.LayoutParams createTableRowLayoutParams(boolean m, boolean n) {
        return new TableRow.LayoutParams(m ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                n ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams createWeightedLinearLayoutParams(boolean m, boolean n, int weight) {
        return new LinearLayout.LayoutParams(m ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, n ? LayoutParams.MATCH_PARENT
                : LayoutParams.WRAP_CONTENT, weight);
    }

    /**
     * Subtracting the root's window position from the view's gives its position relative to the
     * root, e.g. a view at (120, 300) under a root at (0, 75) yields (120, 225).
     */
    public static PlotSize getViewOffset(View v) {
        View rootView = v.getRootView();
        int rootLocation[] = new int[2];
        rootView.getLocationInWindow(rootLocation);
        int viewLocation[] = new int[2];
        v.getLocationInWindow(viewLocation);
        return new PlotSize(viewLocation[0] - rootLocation[0], viewLocation[1] - rootLocation[1]);
    }

    public static int spToPixels(Context context, int sp) {
        Resources res = context.getResources();
        // Like dpToPixels, but sp units also follow the user's font scale, and the result is
        // truncated the same way.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }
}
