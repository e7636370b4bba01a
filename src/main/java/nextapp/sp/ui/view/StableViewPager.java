/*
 * Wraps the support ViewPager so that an IllegalArgumentException raised while it decides whether
 * to intercept a touch is caught and logged instead of propagating.
 */
package nextapp.sp.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import nextapp.sp.AppConstants;

public class StableViewPager extends ViewPager {

    public StableViewPager(Context context) {
        this(context, null);
    }

    public StableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch(IllegalArgumentException e) {
            Log.d(AppConstants.LOG_TAG, "Invalid touch event: " + e);
            // Returning false leaves the event to be delivered to the child views.
            return false;
        }
    }
}
