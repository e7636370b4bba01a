/*
 * Turns touch gestures over a vertical stack of plots into PlotManager scroll and zoom changes. A
 * one-finger horizontal drag pans once it passes a small slop; two fingers pinch-zoom while
 * keeping the data under the first finger in place. Gesture state lives in fields set on
 * touch-down or at the start of a pinch and cleared on up or cancel. Parents are asked not to
 * intercept once a drag or pinch begins, and nothing happens until setPlotManager has been called.
 */
package nextapp.sp.ui.view.plot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.util.PlotSize;

import java.util.Iterator;

public class ZoomPanLayout extends LinearLayout {
    private PlotManager plotManager;

    /**
     * Finger distance at the start of a pinch; zoom scales by the current span over this.
     */
    private float startSpan = -1;

    private float startZoom = 1;
    /**
     * Data position, as a 0..1 fraction of the whole range, under the first finger when the pinch
     * began.
     */
    private float anchorValue;

    private float lastX, downX, downY;
    /**
     * Width of the plot touched on touch-down, or of this layout when none was hit; divides all
     * pixel offsets.
     */
    private float viewWidth;
    private boolean pinching = false;
    private boolean zoomEnabled = true;
    private boolean panEnabled = true;
    private boolean dragging = false;
    private boolean tracking = false;
    /**
     * Platform touch slop; a quarter of it (integer division) must be exceeded before a drag
     * starts.
     */
    private final int touchSlop;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Maps a screen x to a data fraction: the view shows 1/zoom of the range starting at (1 -
     * 1/zoom) * scroll. Example: x 250 of 1000 px, zoom 2, scroll 0.5 gives 0.25 * 0.5 + 0.5 * 0.5
     * = 0.375.
     */
    private float positionToValue(float x) {
        x /= viewWidth;
        float scrollPosition = plotManager.getScrollPosition();
        float zoom = 1f / plotManager.getZoom();
        return x * zoom + (1f - zoom) * scrollPosition;
    }

    /**
     * Solves the same formula for the scroll that keeps value under x at newZoom. Continuing the
     * example at zoom 4: |0.0625 - 0.375| / 0.75 ≈ 0.417, and 0.0625 + 0.75 * 0.417 ≈ 0.375 again.
     * A 0/0 result falls back to the middle, 0.5.
     */
    private float computeAnchor(float x, float value, float newZoom) {
        x /= viewWidth;
        float zoom = 1f / newZoom;
        float anchor = Math.abs((x * zoom - value) / (1f - zoom));
        if (Float.isNaN(anchor)) {
            anchor = 0.5f;
        }
        return anchor;
    }

    private int getViewWidth(View v) {
        int vw;
        if (v == null) {
            vw = getMeasuredWidth();
        } else {
            vw = v.getMeasuredWidth();
        }
        return vw;
    }

    /**
     * The touch point is shifted by this layout's offset and compared with each View plot's offset
     * and size; the first plot in PlotManager order that contains it is returned.
     */
    private View findPlotViewAt(float x, float y) {
        if (plotManager == null) {
            return null;
        }
        PlotSize offset = LayoutHelper.getViewOffset(this);
        x += offset.width;
        y += offset.height;
        Iterator<Plottable> iii = plotManager.plotIterator();
        while (iii.hasNext()) {
            Plottable p = iii.next();
            if (!(p instanceof View)) {
                continue;
            }
            View plottableView = (View) p;
            PlotSize pv = LayoutHelper.getViewOffset(plottableView);
            if (x >= pv.width && y >= pv.height && x <= pv.width + plottableView.getWidth() && y <= pv.height + plottableView.getHeight()) {
                return plottableView;
            }
        }
        return null;
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        while (parent instanceof View) {
            if (parent instanceof ViewPager) {
                parent.requestDisallowInterceptTouchEvent(true);
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * The new position is clamped to 0..1 and the listener is notified with doUpdate true.
     */
    private void panBy(float screenFraction) {
        float pos = plotManager.getScrollPosition() + screenFraction;
        pos = Math.min(1, Math.max(0, pos));
        plotManager.setScrollPosition(pos, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking multi-touch events from the children lets this layout see both pointers of a
        // pinch.
        if (zoomEnabled && ev.getPointerCount() > 1) {
            // Zooming is enabled, and two fingers are on the screen.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (plotManager == null) {
            return false;
        }

        if (!zoomEnabled && !panEnabled) {
            return false;
        }

        if (getMeasuredWidth() < 1) {
            return false;
        }

        final int action = ev.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;
        final int pointerCount = ev.getPointerCount();
        final float x0 = ev.getX(0);
        final float y0 = ev.getY(0);

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                // The enclosing ViewPager is blocked from intercepting only when the gesture
                // starts on a plot.
                View plotView = findPlotViewAt(x0, y0);
                if (plotView != null) {
                    disallowParentIntercept();
                }
                tracking = true;
                lastX = x0;
                downX = x0;
                downY = y0;
                viewWidth = getViewWidth(plotView);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                tracking = false;
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    break;
                }
                if (pointerCount == 1) {
                    // Dropping from two fingers to one restarts drag detection from the remaining
                    // finger, so the pinch's last position does not cause a jump.
                    if (pinching) {
                        lastX = x0;
                        downX = x0;
                        downY = y0;
                        pinching = false;
                    }
                    if (!dragging) {
                        float dx = Math.abs(x0 - downX);
                        float dy = Math.abs(y0 - downY);
                        // A drag starts only when horizontal movement exceeds the threshold and
                        // also exceeds vertical movement, leaving vertical swipes to scrolling
                        // parents.
                        if (dx > touchSlop / 4 && dx > dy) {
                            dragging = true;
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (dragging) {
                        // Moving right shows earlier data: a 100 px move on a 1000 px view at zoom
                        // 2 changes scroll by -0.05.
                        panBy(-(x0 - lastX) / viewWidth / plotManager.getZoom());
                    }
                    lastX = x0;
                    break;

                }
                if (pointerCount > 1) {
                    final float x1 = ev.getX(1);
                    float zoom = plotManager.getZoom();
                    if (!pinching) {
                        // Begin pinching
                        getParent().requestDisallowInterceptTouchEvent(true);
                        pinching = true;
                        lastX = x0;
                        downX = x0;
                        downY = y0;
                        startSpan = Math.abs(x1 - x0);
                        startZoom = zoom;
                        anchorValue = positionToValue(downX);
                    }

                    float span = Math.abs(x1 - x0);

                    // Example: fingers start 200 px apart at zoom 2; spread to 300 px, the new
                    // zoom is 2 * 300 / 200 = 3.
                    float newZoom = startZoom * span / startSpan;
                    float anchor = computeAnchor(x0, anchorValue, newZoom);
                    // At maximum zoom only zooming out is applied; the scroll update goes out with
                    // doUpdate false so only the following zoom update carries true.
                    if (zoom < plotManager.getMaxZoom() || newZoom < zoom) {
                        plotManager.setScrollPosition(anchor, false);
                        plotManager.setZoom(newZoom, true);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setPanEnabled(boolean enabled) {
        this.panEnabled = enabled;
    }

    public void setPlotManager(PlotManager plotManager) {
        this.plotManager = plotManager;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }
}
