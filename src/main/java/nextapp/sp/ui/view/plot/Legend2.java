/*
 * Indexed legend entries, each a color and a label, counted by getCount.
 */
package nextapp.sp.ui.view.plot;

public interface Legend2 {
    public int getCount();

    public int getColor(int index);

    public String getLabel(int index);
}
