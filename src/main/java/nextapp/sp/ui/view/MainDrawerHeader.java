/*
 * Draws a header that is a flat background color, optionally layered with three square views in
 * lighter tints that rotate and rise as an animation value moves from 0 to 1. The squares exist
 * only when the animation preference is on and the SDK is 19 or higher; from 21 the motion also
 * uses elevation and, for opaque colors, a slight 3D tilt. setColor chooses between the
 * translucent and opaque variants by the color's alpha, and setAnimationState applies the chosen
 * variant. Each measure pass places the squares again from the current height. Without the
 * advanced layout the squares stay null and only the background color is applied.
 */
package nextapp.sp.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.util.ColorUtils;
import nextapp.sp.util.DeviceFeatures;

public class MainDrawerHeader extends FrameLayout {
    /**
     * Both flags are fixed at construction: lollipopLayout implies advancedLayout, and the square
     * fields are non-null only when advancedLayout is true.
     */
    private final boolean advancedLayout;
    private final boolean lollipopLayout;
    private final FrameLayout contentLayer;
    private View topCircle;
    private View middleCircle;
    private View bottomCircle;
    private boolean layerEnabled;
    /**
     * Starts true, so the first setAnimationState call, from createViews, uses the translucent
     * variant; setColor updates it.
     */
    private boolean translucent = true;

    public MainDrawerHeader(Context context) {
        this(context, null);
    }

    @SuppressLint("RtlHardcoded")
    public MainDrawerHeader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        advancedLayout = AppPreferences.from(context).isAnimation() && DeviceFeatures.sdkVersion >= 19;
        lollipopLayout = advancedLayout && DeviceFeatures.sdkVersion >= 21;

        contentLayer = new FrameLayout(context);
        addView(contentLayer);

        LayoutParams contentLayerParams = LayoutHelper.createFrameLayoutParams(false, false);
        contentLayerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        if (advancedLayout) {
            layerEnabled = true;
            createViews();
        }

        // Runs after the squares exist so it can tint them; the color comes from the headerColor
        // resource.
        setColor(getResources().getColor(R.color.headerColor));
    }

    @TargetApi(19)
    private void createViews() {
        // layerEnabled was just set true, so the software layer is chosen exactly when
        // lollipopLayout is false, which here means SDK 19 or 20.
        if (!layerEnabled || !lollipopLayout) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        Context context = getContext();

        topCircle = new View(context);
        contentLayer.addView(topCircle);

        middleCircle = new View(context);
        contentLayer.addView(middleCircle);

        bottomCircle = new View(context);
        contentLayer.addView(bottomCircle);

        // Sets the fully animated pose at once, so the squares show their end rotation before any
        // caller drives the animation.
        setAnimationState(1);
    }

    @TargetApi(19)
    private void layoutCircles() {
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();

        // The squares are twice the header height, not twice the shorter side, with the same
        // per-thousand offsets from the horizontal center. At 300 by 200 they are 400 wide, and
        // topCircle sits at left -76, top 120.
        int circleSize = parentHeight * 2;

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
    }

    @TargetApi(19)
    private void setAnimationAdvancedKitKatLayout(float animationState) {
        // The state is clamped to 0..1 and mapped to a factor that stays at 0.2 up to state 0.5
        // and then climbs linearly to 1.0. At 0.75 the factor is 0.2 + 0.8 × 0.5 = 0.6, which
        // gives a 27 degree rotation.
        animationState = Math.max(0, animationState);
        animationState = Math.min(1, animationState);

        float rotation = Math.max(0, (animationState * 2) - 1);
        rotation = rotation * 0.8f;
        rotation = 0.2f + rotation;

        topCircle.setRotation(45 * rotation);
        middleCircle.setRotation(45 * rotation);
        bottomCircle.setRotation(45 * rotation);
    }

    @TargetApi(21)
    private void setAnimationAdvancedLayout(float animationState) {
        animationState = Math.max(0, animationState);
        animationState = Math.min(1, animationState);

        float rotation = Math.max(0, (animationState * 2) - 1);
        rotation = rotation * 0.8f;
        rotation = 0.2f + rotation;

        topCircle.setRotation(45 * rotation);
        middleCircle.setRotation(45 * rotation);
        bottomCircle.setRotation(45 * rotation);

        // Only the opaque variant adds the X and Y tilt, up to 3 degrees at full state.
        topCircle.setRotationX(3 * rotation);
        middleCircle.setRotationX(3 * rotation);
        bottomCircle.setRotationX(3 * rotation);

        topCircle.setRotationY(3 * rotation);
        middleCircle.setRotationY(3 * rotation);
        bottomCircle.setRotationY(3 * rotation);

        // The elevations grow from 2.6, 3.6 and 4.6 at the minimum factor of 0.2 to 5, 10 and 15
        // at 1, so bottomCircle always sits highest.
        topCircle.setTranslationZ(2 + (3 * rotation));
        middleCircle.setTranslationZ(2 + (8 * rotation));
        bottomCircle.setTranslationZ(2 + (13 * rotation));
    }

    @TargetApi(21)
    private void setAnimationAdvancedLayoutTranslucent(float animationState) {
        animationState = Math.max(0, animationState);
        animationState = Math.min(1, animationState);

        float rotation = Math.max(0, (animationState * 2) - 1);
        rotation = rotation * 0.8f;
        rotation = 0.2f + rotation;

        topCircle.setRotation(45 * rotation);
        middleCircle.setRotation(45 * rotation);
        bottomCircle.setRotation(45 * rotation);

        topCircle.setTranslationZ(2 + (3 * rotation));
        middleCircle.setTranslationZ(2 + (8 * rotation));
        bottomCircle.setTranslationZ(2 + (13 * rotation));
    }

    @TargetApi(19)
    private void setColorAdvancedLayout(int color) {
        // The tints come from the opaque color, while the color's alpha goes to contentLayer
        // instead. The unsigned shift yields 0 to 255, so an alpha byte of 0x80 gives contentLayer
        // an alpha of about 0.5.
        int opaqueColor = color | 0xFF000000;
        topCircle.setBackgroundColor(ColorUtils.blendColors(opaqueColor, Color.WHITE, 0.1f, true));
        middleCircle.setBackgroundColor(ColorUtils.blendColors(opaqueColor, Color.WHITE, 0.2f, true));
        bottomCircle.setBackgroundColor(ColorUtils.blendColors(opaqueColor, Color.WHITE, 0.3f, true));

        int alpha = (color >>> 24);
        contentLayer.setAlpha(alpha / 255f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (advancedLayout) {
            layoutCircles();
        }
    }

    /**
     * Dispatches to the variant that matches the layout flags and the current translucent setting;
     * without the advanced layout it does nothing.
     */
    public void setAnimationState(float animationState) {
        if (lollipopLayout) {
            if (translucent) {
                setAnimationAdvancedLayoutTranslucent(animationState);
            } else {
                setAnimationAdvancedLayout(animationState);
            }
        } else if (advancedLayout) {
            setAnimationAdvancedKitKatLayout(animationState);
        }
    }

    public void setColor(int color) {
        // Any alpha below 0xFF counts as translucent. The new mode takes effect on the next
        // setAnimationState call, because the current pose is not applied again here.
        boolean transparent = ((color & 0xFF000000) != 0xFF000000);
        translucent = transparent;
        setBackgroundColor(color);
        if (advancedLayout) {
            setColorAdvancedLayout(color);
        }
    }
}
