/*
 * A ViewPager whose swiping can be switched off: while pagingEnabled is false it neither
 * intercepts nor consumes touches, so the touches reach the page content and a gesture never
 * changes the page. If the pager's own intercept logic throws an IllegalArgumentException, the
 * exception is logged and the event is treated as not intercepted.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import nextapp.sp.AppConstants;

public class ExtViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ExtViewPager(Context context) {
        this(context, null);
    }

    public ExtViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!pagingEnabled) return false;
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.d(AppConstants.TAG, "Invalid touch event: " + e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
