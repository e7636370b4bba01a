/*
 * Small static helpers: one measures how much two numeric ranges overlap, the other compares
 * possibly null objects.
 */
package nextapp.sp.util;

/**
 * Basic utilities.
 */
public final class Util {
    
    /**
     * Calculate the overlap ratio for a couple of ranges.
     */
    public static float overlapRatio(float start1, float end1, float start2, float end2) {
        // Disjoint ranges give 0; otherwise the overlap length is divided by the span both cover,
        // so [0,10] and [5,15] give 5 / 15 ≈ 0.33, and ranges that only touch give 0.
        if ((end1 < start2) || (end2 < start1)) {
            return 0f;
        }
        
        float overlapStart = Math.max(start1, start2);
        float overlapEnd = Math.min(end1, end2);

        float coverageStart =  Math.min(start1, start2);
        float coverageEnd = Math.max(end1, end2);

        return (overlapEnd - overlapStart) / (coverageEnd - coverageStart);
    }    
    
    /**
     * Perform a null-safe equivalence test.
     */
    public static boolean equalsNullSafe(Object value1, Object value2) {
        // Identity covers two nulls, returning true; a null first value with a non-null second
        // returns false before equals is called.
        if (value1 == value2) {
            return true;
        }
        if (value1 == null) {
            return false;
        }
        return value1.equals(value2);
    }
}
