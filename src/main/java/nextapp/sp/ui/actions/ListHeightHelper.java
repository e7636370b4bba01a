/*
 * Chooses a list item height of 120 on large or larger screens, otherwise 60.
 */
package nextapp.sp.ui.actions;

import android.content.res.Resources;

public final class ListHeightHelper {
    public static int getListItemHeight(Resources resources) {
        int screenLayoutSize = LayoutHelper.getScreenLayoutSize(resources);
        return (screenLayoutSize >= 3) ? 120 : 60;
    }
}
