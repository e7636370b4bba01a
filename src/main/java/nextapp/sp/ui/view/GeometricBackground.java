/*
 * Fills its area with a flat color and three overlapping square views in lighter tints of that
 * color, each turned 45 degrees with a slight tilt. The constructor adds the views and sets the
 * color. Every measure pass then sizes and places the squares from the measured width and height,
 * so they follow size changes. On API 21 and up, each square is raised higher than the one added
 * before it.
 */
package nextapp.sp.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import nextapp.sp.util.ColorUtils;
import nextapp.sp.util.DeviceFeatures;

public class GeometricBackground extends FrameLayout {
    private final View topCircle;
    private final View middleCircle;
    private final View bottomCircle;

    public GeometricBackground(Context context) {
        this(context, null);
    }

    public GeometricBackground(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        topCircle = new View(context);
        addView(topCircle);

        middleCircle = new View(context);
        addView(middleCircle);

        bottomCircle = new View(context);
        addView(bottomCircle);

        setColor(-16757440);
    }

    private void layoutCircles() {
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();

        // Each square is twice the shorter side, so it overhangs the edges. The margins are
        // offsets from the horizontal center, scaled by the height in thousandths and truncated by
        // integer division. At 1080 by 600 the squares are 1200 wide: topCircle sits at left -138,
        // top 360, middleCircle at 441, 150, and bottomCircle at 838, -300.
        int baseDiameter = Math.min(parentWidth, parentHeight);
        int circleSize = baseDiameter * 2;

        LayoutParams topParams = new LayoutParams(circleSize, circleSize);
        topParams.leftMargin = (parentWidth / 2) + (-1130 * parentHeight / 1000);
        topParams.topMargin = 600 * parentHeight / 1000;
        topCircle.setLayoutParams(topParams);

        LayoutParams middleParams = new LayoutParams(circleSize, circleSize);
        middleParams.leftMargin = (parentWidth / 2) + (-166 * parentHeight / 1000);
        middleParams.topMargin = 250 * parentHeight / 1000;
        middleCircle.setLayoutParams(middleParams);

        LayoutParams bottomParams = new LayoutParams(circleSize, circleSize);
        bottomParams.leftMargin = (parentWidth / 2) + (498 * parentHeight / 1000);
        bottomParams.topMargin = -500 * parentHeight / 1000;
        bottomCircle.setLayoutParams(bottomParams);

        topCircle.setRotation(45);
        middleCircle.setRotation(45);
        bottomCircle.setRotation(45);

        topCircle.setRotationX(3);
        middleCircle.setRotationX(3);
        bottomCircle.setRotationX(3);

        topCircle.setRotationY(3);
        middleCircle.setRotationY(3);
        bottomCircle.setRotationY(3);

        if (DeviceFeatures.sdkVersion >= 21) {
            applyElevation();
        }
    }

    @TargetApi(21)
    private void applyElevation() {
        topCircle.setTranslationZ(5f);
        middleCircle.setTranslationZ(10f);
        bottomCircle.setTranslationZ(15f);
    }

    private void setColor(int color) {
        setBackgroundColor(color);
        // The tints are made from a fully opaque copy of the color, blended with white by 0.1, 0.2
        // and 0.3 for top, middle and bottom.
        int opaqueColor = color | 0xFF000000;
        topCircle.setBackgroundColor(ColorUtils.blendColors(opaqueColor, Color.WHITE, 0.1f, true));
        middleCircle.setBackgroundColor(ColorUtils.blendColors(opaqueColor, Color.WHITE, 0.2f, true));
        bottomCircle.setBackgroundColor(ColorUtils.blendColors(opaqueColor, Color.WHITE, 0.3f, true));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The positions need the measured size, so they are computed only after super.onMeasure
        // has set it.
        layoutCircles();
    }
}
