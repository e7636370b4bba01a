package nextapp.sp.util;

/**
 * Generic holder for values.
 */
public class ValueHolder<T> {
    /**
     * Null until setValue is called; no synchronization guards reads or writes.
     */
    private T value;
    
    /**
     * Retrieves the held value.
     * 
     * @return The held value.
     */
    public T getValue() {
        return value;
    }
    
    /**
     * Specifies the value.
     * 
     * @param value The new value.
     */
    public void setValue(T value) {
        this.value = value;
    }
}
