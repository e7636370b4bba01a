/*
 * Serves a legend from two parallel arrays held as passed, pairing labels[i] with colors[i].
 */
package nextapp.sp.ui.view.plot;

public class ArrayLegend implements Legend2 {
    private final String[] labels;
    private final int[] colors;

    public ArrayLegend(String[] labels, int[] colors) {
        this.labels = labels;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        // Count follows the longer array; indices past the shorter one yield color 0 or a null
        // label.
        return Math.max(colors.length, labels.length);
    }

    @Override
    public int getColor(int index) {
        if (index < colors.length) {
            return colors[index];
        } else {
            return 0;
        }
    }

    @Override
    public String getLabel(int index) {
        if (index < labels.length) {
            return labels[index];
        } else {
            return null;
        }
    }
}
