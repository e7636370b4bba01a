/*
 * Maps a ProcessTimeline to a two-series chart in which each column's process name is looked up in
 * a fixed list of categories. The constructor builds an unmodifiable map from name to 1-based
 * position. getValue turns that position into a height in steps of maxValue, and getColor turns it
 * into a palette index. Series 1 has height maxValue for any non-null bucket. The maximum leaves
 * room for one step above the highest category.
 */
package nextapp.sp.ui.chart;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.history.ProcessTimeline;
import nextapp.sp.ui.view.plot.ColumnData;

public class CategoryPlotSource implements ColumnData {

    private final float maxValue = 10f;
    private final MeterColors colors;
    private final ProcessTimeline snapshot;
    private final String[] categories;
    private final Map<String, Integer> categoryIndex;

    public CategoryPlotSource(ProcessTimeline snapshot, String[] categories, MeterColors colors) {
        this.snapshot = snapshot;
        // A null array counts as empty, so the map stays empty and getMaximum returns 10.
        this.categories = categories == null ? new String[0] : categories;
        this.colors = colors;
        Map<String, Integer> categoryIndex = new HashMap<String, Integer>();

        int categoryCount = this.categories.length;
        for (int i = 0; i < categoryCount; i++) {
            // Null names are skipped but keep their position. If a name appears twice, the later
            // position wins because put overwrites it.
            if (this.categories[i] != null) {
                // Positions start at 1 so the first category still gets a height of 10 in getValue
                // rather than 0.
                categoryIndex.put(this.categories[i], i + 1);
            }
        }

        this.categoryIndex = Collections.unmodifiableMap(categoryIndex);
    }

    @Override
    public int getColor(int columnIndex, int seriesIndex, float value) {
        // Series 0 gets color 0 in every column; only series 1 is colored by category.
        if (seriesIndex == 0) {
            return 0;
        }
        String process = snapshot.buckets[columnIndex];
        if (process == null) {
            return 0;
        }
        Integer categoryIndex = this.categoryIndex.get(process);
        // Processes not in the list use the base color. Listed ones cycle through the palette:
        // with six colors, position 7 gives index (7 - 1) % 6 = 0.
        if (categoryIndex == null) {
            return colors.processorBaseColor;
        }
        return colors.processorAppColors[(categoryIndex - 1) % colors.processorAppColors.length];
    }

    @Override
    public int getColumnCount() {
        return snapshot.buckets.length;
    }

    @Override
    public float getMaximum() {
        return maxValue * (categories.length + 1);
    }

    @Override
    public float getMinimum() {
        return 0f;
    }
    
    @Override
    public float getBaseline() {
        return 0f;
    }

    @Override
    public int getSeriesCount() {
        return 2;
    }

    @Override
    public float getValue(int columnIndex, int seriesIndex) {
        String process = snapshot.buckets[columnIndex];
        if (process == null) {
            return 0f;
        }
        if (seriesIndex == 1) {
            return maxValue;
        }
        // Series 0 height is the position times 10, so the third category plots at 30 and a
        // process not in the list plots at 0.
        Integer categoryIndex = this.categoryIndex.get(process);
        if (categoryIndex == null) {
            return 0f;
        }
        return categoryIndex * maxValue;
    }
}
