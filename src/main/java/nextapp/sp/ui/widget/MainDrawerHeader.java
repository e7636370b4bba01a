/*
 * Draws the drawer header's background color and, when enhanced graphics are enabled on API 19 or
 * later, three rotated squares in lighter shades that can be animated. The constructor decides
 * support once: KitKat mode gives the squares rotation only, and Lollipop mode also tilts them and
 * raises their elevation. The squares live in an inner container whose alpha follows the alpha of
 * the color passed to setColor. That alpha also selects a translucent animation path that drops
 * the tilt. The layer views exist only in KitKat mode, and each method that touches them runs
 * behind the supportsKitKat check.
 */
package nextapp.sp.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import nextapp.sp.Settings;
import nextapp.sp.ui.util.DensityUtil;
import nextapp.sp.util.ColorUtil;
import nextapp.sp.util.Platform;

public class MainDrawerHeader extends FrameLayout {
    /**
     * True until setColor receives a fully opaque color; setAnimationState reads it on Lollipop.
     */
    private boolean translucent = true;

    private View firstLayer;
    private View secondLayer;
    private View thirdLayer;

    private FrameLayout container;
    
    private final boolean supportsKitKat;
    private final boolean supportsLollipop;

    private boolean layersCreated;

    public MainDrawerHeader(Context context) {
        this(context, null);
    }

    @SuppressLint("RtlHardcoded")
    public MainDrawerHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both flags are final, so the setting read here is fixed for the view's lifetime.
        supportsKitKat = Settings.getInstance(context).isEnhancedGraphicsEnabled() && Platform.apiLevel >= 19;
        supportsLollipop = supportsKitKat && Platform.apiLevel >= 21;

        container = new FrameLayout(context);
        addView(container);

        DensityUtil.createLayoutParams(false, false).gravity = Gravity.BOTTOM | Gravity.RIGHT;

        if(supportsKitKat) {
            // Set before createLayers, which reads it.
            layersCreated = true;
            createLayers();
        }
    }

    @TargetApi(19)
    private void createLayers() {
        // Because layersCreated is already true here, this puts devices below API 21 into a
        // software layer.
        if (!layersCreated || !supportsLollipop) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        Context context = getContext();

        firstLayer = new View(context);
        container.addView(firstLayer);
        secondLayer = new View(context);
        container.addView(secondLayer);
        thirdLayer = new View(context);
        container.addView(thirdLayer);

        // Starts the layers at the fully opened pose, animation value 1.
        setAnimationState(1);
    }

    @TargetApi(19)
    private void layoutLayers() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        FrameLayout.LayoutParams flp;

        // Squares are twice the height, and offsets are thousandths of the height from the
        // horizontal center. Example: w = 300 and h = 100 give the first square a side of 200
        // pixels at leftMargin 150 - 113 = 37 and topMargin 60.
        flp = new FrameLayout.LayoutParams(h * 2, h * 2);
        flp.leftMargin = w / 2 + h * -1130 / 1000;
        flp.topMargin = h * 600 / 1000;
        firstLayer.setLayoutParams(flp);

        flp = new FrameLayout.LayoutParams(h * 2, h * 2);
        flp.leftMargin = w / 2 + h * -166 / 1000;
        flp.topMargin = h * 250 / 1000;
        secondLayer.setLayoutParams(flp);

        flp = new FrameLayout.LayoutParams(h * 2, h * 2);
        flp.leftMargin = w / 2 + h * 498 / 1000;
        flp.topMargin = h * -500 / 1000;
        thirdLayer.setLayoutParams(flp);
    }

    @TargetApi(19)
    private void setAnimationAdvancedKitKatLayout(float value) {
        // Clamps to 0..1, then remaps so the first half holds still and the second half moves: 0.5
        // or less gives 0.2, 0.75 gives 0.6, and 1 gives 1. Rotation therefore runs from 9 to 45
        // degrees.
        value = Math.max(0f, value);
        value = Math.min(1f, value);

        value *= 2f;
        value -= 1f;
        value = Math.max(0f, value);
        value *= 0.8f;
        value += 0.2f;

        firstLayer.setRotation(45f * value);
        secondLayer.setRotation(45f * value);
        thirdLayer.setRotation(45f * value);
    }

    @TargetApi(21)
    private void setAnimationAdvancedLayout(float value) {
        value = Math.max(0f, value);
        value = Math.min(1f, value);

        value *= 2f;
        value -= 1f;
        value = Math.max(0f, value);
        value *= 0.8f;
        value += 0.2f;

        firstLayer.setRotation(45f * value);
        secondLayer.setRotation(45f * value);
        thirdLayer.setRotation(45f * value);

        firstLayer.setRotationX(3f * value);
        secondLayer.setRotationX(3f * value);
        thirdLayer.setRotationX(3f * value);

        firstLayer.setRotationY(3f * value);
        secondLayer.setRotationY(3f * value);
        thirdLayer.setRotationY(3f * value);

        // Elevation keeps a base of 2 and spreads the layers apart as value grows, reaching 5, 10
        // and 15 at value 1.
        firstLayer.setTranslationZ(2f + 3f * value);
        secondLayer.setTranslationZ(2f + 8f * value);
        thirdLayer.setTranslationZ(2f + 13f * value);
    }

    @TargetApi(21)
    private void setAnimationAdvancedLayoutTranslucent(float value) {
        // Uses the same remapping as the opaque path, but without the X and Y tilt.
        value = Math.max(0f, value);
        value = Math.min(1f, value);

        value *= 2f;
        value -= 1f;
        value = Math.max(0f, value);
        value *= 0.8f;
        value += 0.2f;

        firstLayer.setRotation(45f * value);
        secondLayer.setRotation(45f * value);
        thirdLayer.setRotation(45f * value);

        firstLayer.setTranslationZ(2f + 3f * value);
        secondLayer.setTranslationZ(2f + 8f * value);
        thirdLayer.setTranslationZ(2f + 13f * value);
    }

    @TargetApi(19)
    private void setColorAdvancedLayout(int color) {
        int opaqueColor = 0xff000000 | color;
        firstLayer.setBackgroundColor(ColorUtil.blend(opaqueColor, 0xffffffff, 0.1f, true));
        secondLayer.setBackgroundColor(ColorUtil.blend(opaqueColor, 0xffffffff, 0.2f, true));
        thirdLayer.setBackgroundColor(ColorUtil.blend(opaqueColor, 0xffffffff, 0.3f, true));

        // Color alpha as a 0..1 fraction, e.g. 0x80 gives about 0.5, so the squares fade along
        // with the background.
        float alpha = (color >>> 24) / 255f;
        container.setAlpha(alpha);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        if(supportsKitKat) {
            layoutLayers();
        }
    }

    public void setAnimationState(float value) {
        if (supportsLollipop) {
            if(translucent) {
                setAnimationAdvancedLayoutTranslucent(value);
            } else {
                setAnimationAdvancedLayout(value);
            }
        } else if(supportsKitKat) {
            setAnimationAdvancedKitKatLayout(value);
        }

        // No action required for pre-KitKat devices when animating state.

    }

    public void setColor(int color) {
        // Any alpha other than 0xff marks the header translucent, which selects the tilt-free
        // animation on Lollipop.
        translucent = (color & 0xff000000) != 0xff000000;
        setBackgroundColor(color);
        if(supportsKitKat) {
            setColorAdvancedLayout(color);
        }
    }
}
