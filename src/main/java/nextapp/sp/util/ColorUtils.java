package nextapp.sp.util;

import android.graphics.ColorMatrixColorFilter;

public final class ColorUtils {

    /**
     * Scales the existing alpha by alpha/255 and keeps RGB. Example: an alpha of 128 scaled by 128
     * gives 128*128/255 = 64.
     */
    public static int scaleAlpha(final int color, final int alpha) {
        final int newAlpha = ((color >>> 24) * alpha / 255) << 24;
        return newAlpha | (0xffffff & color);
    }

    /**
     * Returns the given source color with a new alpha
     */
    public static int withAlpha(final int color, final int alpha) {
        // Only the low 8 bits of alpha survive the shift into the top byte.
        return (0xffffff & color) | (alpha << 24);
    }

    /**
     * Blend two colors (ARGB 8-32 bit), returning a color at a fixed ratio between.
     * <p>
     * Ratio of 0 will interpolate exclusively to colorA. <br/>
     * Ratio of 1 will interpolate exclusively to colorB. <br/>
     * Ratio of 0.5 will interpolate to a value half way inbetween.
     */
    public static int blendColors(final int colorA, final int colorB, final float ratio, final boolean blendAlpha) {

        // Blend each component separately
        final int alphaA = (0xff000000 & colorA) >>> 24;

        final int redA = (0xff0000 & colorA) >> 16;
        final int greenA = (0xff00 & colorA) >> 8;
        final int blueA = 0xff & colorA;
        // Unsigned shift keeps alpha in 0 to 255 even when the sign bit is set.
        final int alphaB = (0xff000000 & colorB) >>> 24;
        final int redB = (0xff0000 & colorB) >> 16;
        final int greenB = (0xff00 & colorB) >> 8;
        final int blueB = 0xff & colorB;

        // Without blendAlpha, the result keeps colorA's alpha.
        int alphaR = alphaA;
        if (blendAlpha) {
            alphaR = (int) (alphaA + (alphaB - alphaA) * ratio);
        }
        // The cast truncates toward zero: 0 blended with 255 at 0.5 gives 127. The ratio is
        // expected in 0 to 1, since outside it a component can leave 0 to 255.
        final int redR = (int) (redA + (redB - redA) * ratio);
        final int greenR = (int) (greenA + (greenB - greenA) * ratio);
        final int blueR = (int) (blueA + (blueB - blueA) * ratio);
        return (alphaR << 24) | (redR << 16) | (greenR << 8) | blueR;
    }

    /**
     * Maps each RGB channel c to 255 - c and leaves alpha unchanged.
     */
    public static final ColorMatrixColorFilter INVERT_FILTER = new ColorMatrixColorFilter(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0});
}
