/*
 * Describes column chart input: a value per column and series, the value range and baseline, and a
 * fill color per value.
 */
package nextapp.sp.ui.view.plot;

public interface ColumnData {
    public float getMaximum();

    public float getValue(int column, int series);

    public int getColor(int column, int series, float value);

    public float getMinimum();

    public float getBaseline();

    public int getSeriesCount();

    public int getColumnCount();
}
