package nextapp.sp.util;

/**
 * A pair of ints: a size (width, height), or an offset whose x is in width and y in height.
 */
public class PlotSize {

    public final int width;
    public final int height;

    public PlotSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
