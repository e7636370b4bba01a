/*
 * Indexed series of float values where each position also carries a text label.
 */
package nextapp.sp.ui.view.plot;

public interface LabeledPlotData {
    float getValue(int index);
    int getCount();
    String getLabel(int index);
}
