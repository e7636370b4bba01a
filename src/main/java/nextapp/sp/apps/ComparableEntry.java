/*
 * Holds an entry with a name, an optional label, a category, a value and two counters that callers
 * increment, and gives entries a sort order. Entries are ordered by category weight first. Among
 * equal weights, labeled entries come before unlabeled ones, and the rest are ordered by comparing
 * text.
 */
package nextapp.sp.apps;

public class ComparableEntry implements Comparable {
    
    /**
     * NORMAL, VERIFIED and SYNTHETIC share weight 1, so they mix freely when sorted; UNGROUPED, at
     * 3, sorts after all of them.
     */
    enum Category {
        NORMAL(1),
        VERIFIED(1),
        SYNTHETIC(1),
        UNGROUPED(3);
        
        private final int weight;
        
        Category(int weight) {
            this.weight = weight;
        }
    }

    private final String name;
    private final String label;
    private final Category category;
    private final int value;
    
    private int primaryCount = 0;
    private int secondaryCount = 0;
    
    ComparableEntry(String name, String label, int value, Category category) {
        this.name = name;
        this.label = label;
        this.category = category;
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * The result is the weight difference: UNGROUPED against NORMAL gives 3 - 1 = 2, so this entry
     * sorts later. With equal weights, two labels compare by String.compareTo, an entry with a
     * label precedes one without, and two unlabeled entries compare by name.
     */
    public int compareEntries(ComparableEntry b) {
        if (this == b) return 0;
        
        if (category.weight != b.category.weight) return category.weight - b.category.weight;
        
        String valA;
        String valB;
        if (this.label != null && b.label != null) {
            valA = this.label;
            valB = b.label;
        } else if (this.label != null) {
            return -1;
        } else if (b.label != null) {
            return 1;
        } else {
            valA = this.name;
            valB = b.name;
        }
        
        return valA.compareTo(valB);
    }

    public int getPrimaryCount() {
        return primaryCount;
    }
    
    public int getSecondaryCount() {
        return secondaryCount;
    }
    
    /**
     * Casts without checking, so comparing to an object that is not a ComparableEntry throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object other) {
        return compareEntries((ComparableEntry) other);
    }

    public void incrementPrimaryCount() {
        primaryCount++;
    }
    
    public void incrementSecondaryCount() {
        secondaryCount++;
    }

    public String getLabel() {
        return label;
    }
    
    public String getName() {
        return name;
    }
}
