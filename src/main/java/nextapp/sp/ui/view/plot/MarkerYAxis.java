/*
 * Holds y-axis markers as value/label pairs in insertion order, served by index to a plot such as
 * ColumnPlot, which draws a line and label for each.
 */
package nextapp.sp.ui.view.plot;

import java.util.ArrayList;
import java.util.List;

public class MarkerYAxis implements LabeledPlotData {
    private final List<Entry> entries = new ArrayList<>();

    @Override
    public float getValue(int index) {
        return entries.get(index).value;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    /**
     * Duplicates are kept as separate markers; a null label gives a line with no text in
     * ColumnPlot.
     */
    public void add(float value, String label) {
        entries.add(new Entry(value, label));
    }

    @Override
    public String getLabel(int index) {
        return entries.get(index).label;
    }

    private class Entry {
        private final float value;
        private final String label;

        private Entry(float value, String label) {
            this.value = value;
            this.label = label;
        }
    }
}
