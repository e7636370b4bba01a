/*
 * Checked exception carrying a storage failure as its cause.
 */
package nextapp.sp.history;

public class RecordException extends Exception {

    public RecordException(Exception e) {
        super(e);
    }
}
