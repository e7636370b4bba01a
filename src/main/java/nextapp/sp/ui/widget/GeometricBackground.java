/*
 * Fills a frame with a solid color and three large tilted squares in progressively lighter shades
 * of it. Each measure pass first lets the frame measure normally, then sizes and places the three
 * child views from the measured width and height, so the pattern scales with the view. The squares
 * are rotated 45 degrees, tilted 3 degrees on both axes and, from API 21, stacked at rising
 * elevations.
 */
package nextapp.sp.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import nextapp.sp.util.ColorUtil;
import nextapp.sp.util.Platform;

public class GeometricBackground extends FrameLayout {
    /*
     * Three square layers, rotated by 45 degrees and drawn in progressively
     * lighter shades of the background color.
     */

    private final View firstLayer;
    private final View secondLayer;
    private final View thirdLayer;

    public GeometricBackground(Context context) {
        this(context, null);
    }

    public GeometricBackground(Context context, AttributeSet attrs) {
        super(context, attrs);

        firstLayer = new View(context);
        addView(firstLayer);
        secondLayer = new View(context);
        addView(secondLayer);
        thirdLayer = new View(context);
        addView(thirdLayer);

        setColor(0xff004d40);
    }

    private void layoutLayers() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Each square is twice the shorter side, so it overhangs the frame whatever the aspect
        // ratio.
        int s = Math.min(w,  h);

        FrameLayout.LayoutParams flp;

        flp = new FrameLayout.LayoutParams(s * 2, s * 2);
        // Offsets are thousandths of the height, measured from the horizontal center. Example: w =
        // 400 and h = 200 give the first square leftMargin 200 - 226 = -26 and topMargin 120, and
        // the third 299 and -100.
        flp.leftMargin = w / 2 + h * -1130 / 1000;
        flp.topMargin = h * 600 / 1000;
        firstLayer.setLayoutParams(flp);

        flp = new FrameLayout.LayoutParams(s * 2, s * 2);
        flp.leftMargin = w / 2 + h * -166 / 1000;
        flp.topMargin = h * 250 / 1000;
        secondLayer.setLayoutParams(flp);

        flp = new FrameLayout.LayoutParams(s * 2, s * 2);
        flp.leftMargin = w / 2 + h * 498 / 1000;
        flp.topMargin = h * -500 / 1000;
        thirdLayer.setLayoutParams(flp);

        firstLayer.setRotation(45);
        secondLayer.setRotation(45);
        thirdLayer.setRotation(45);

        firstLayer.setRotationX(3);
        secondLayer.setRotationX(3);
        thirdLayer.setRotationX(3);

        firstLayer.setRotationY(3);
        secondLayer.setRotationY(3);
        thirdLayer.setRotationY(3);

        // setTranslationZ exists only from API 21, hence this guard and the TargetApi method.
        if(Platform.apiLevel >= 21) {
            applyDepth();
        }
    }

    @TargetApi(21)
    private void applyDepth() {
        firstLayer.setTranslationZ(5);
        secondLayer.setTranslationZ(10);
        thirdLayer.setTranslationZ(15);
    }

    private void setColor(int color) {
        setBackgroundColor(color);

        // Forcing full alpha keeps the lighter layers opaque; each is blended toward white by 10,
        // 20 or 30 percent.
        int opaqueColor = 0xff000000 | color;
        int alpha = color >>> 24;

        firstLayer.setBackgroundColor(ColorUtil.blend(opaqueColor, 0xffffffff, 0.1f, true));
        secondLayer.setBackgroundColor(ColorUtil.blend(opaqueColor, 0xffffffff, 0.2f, true));
        thirdLayer.setBackgroundColor(ColorUtil.blend(opaqueColor, 0xffffffff, 0.3f, true));
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        // Runs after super.onMeasure because layoutLayers reads the measured size.
        layoutLayers();
    }
}
