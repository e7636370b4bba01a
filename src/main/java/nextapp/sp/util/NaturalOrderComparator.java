package nextapp.sp.util;

import java.util.Comparator;

/**
 * Compares strings with integers ordered naturally, lexicographically by
 * character within non-integer sequences.  Whitespace and leading zeros
 * are skipped.
 *
 * For example: "2z" sorts before "10b"
 */
public class NaturalOrderComparator implements Comparator {

    /**
     * Returns NUL past the end so scans can stop on a sentinel. An embedded NUL in the string
     * reads as the end.
     */
    private static char charAtOrNull(final String s, final int i) {
        if (i >= s.length()) {
            return '\0';
        }
        return s.charAt(i);
    }

    /**
     * Compares two digit runs starting at index 0. The longer run is larger, and at equal length
     * the first differing digit decides. Example: for "123" vs "99", b runs out at index 2, so the
     * result is 1.
     */
    private int compareDigitRuns(final String a, final String b) {
        int aPos = 0;
        int bPos = 0;
        char aChar;
        char bChar;
        int r = 0;
        while (true) {
            aChar = charAtOrNull(a, aPos);
            bChar = charAtOrNull(b, bPos);
            
            if (Character.isDigit(aChar) || Character.isDigit(bChar)) {
                
                if (!Character.isDigit(aChar)) {
                    
                    /*
                     * a is already at the end of its own integer sequence;
                     * this integer is less than b's digit run
                     */
                    return -1;
                    
                } else if (!Character.isDigit(bChar)) {
                    
                    /*
                     * b is already at the end of its own integer sequence;
                     * this integer is greater than b's digit run
                     */
                    return 1;
                    
                } else {
                    
                    /*
                     * Both aChar and bChar are digits
                     *
                     * Runs of equal length are ordered by their first
                     * differing digit
                     */
                    if (aChar < bChar) {
                        
                        /*
                         * aChar has lower digit from current position
                         */
                        if (r == 0) {
                            r = -1;
                        }
                        
                    } else if (aChar > bChar) {
                        
                        /*
                         * bChar has lower digit from current position
                         */
                        if (r == 0) {
                            r = 1;
                        }
                        
                    } else if (aChar == '\0' && bChar == '\0') {
                        /*
                         * aChar and bChar are both at the end of their integer sequences
                         *
                         * Return the result
                         */
                        return r;
                    }
                }
            } else {
                /*
                 * aChar and bChar are not digits
                 */
                return r;
            }
            
            // Both positions advance together, so the run lengths are compared one digit at a
            // time.
            aPos++;
            bPos++;
        }
    }

    public int compareNatural(final String a, final String b) {

        int aPos = 0;
        int bPos = 0;

        char aChar;
        char bChar;
        
        int aCount;
        int bCount;
        
        while (true) {
            
            /*
             * get the next char
             */
            aChar = charAtOrNull(a, aPos);
            bChar = charAtOrNull(b, bPos);
            
            /*
             * walk forward over whitespace, counting leading zeros
             */
            aCount = 0;
            // Zeros and spaces are skipped before every comparison step, not just at the start.
            // aCount holds the zeros seen since the last space.
            while (Character.isSpaceChar(aChar) || aChar == '0') {
                if (aChar == '0') {
                    aCount++;
                } else {
                    aCount = 0;
                }
                aChar = charAtOrNull(a, ++aPos);
            }
            
            bCount = 0;
            while (Character.isSpaceChar(bChar) || bChar == '0') {
                if (bChar == '0') {
                    bCount++;
                } else {
                    bCount = 0;
                }
                bChar = charAtOrNull(b, ++bPos);
            }
            
            /*
             * If both characters are a digit, we switch to compare them
             * as digit strings
             */
            if (Character.isDigit(aChar) && Character.isDigit(bChar)) {
                // A nonzero result decides. Equal runs fall through and are then compared
                // character by character.
                final int r = compareDigitRuns(a.substring(aPos), b.substring(bPos));
                if (r != 0) {
                    return r;
                }
            }

            // Only zeros skipped just before the end count here. Example: "a0" vs "a" gives 1 - 0
            // = 1, while "01" vs "1" gives 0.
            if (aChar == '\0' && bChar == '\0') { 
                /*
                 * If both bChar and aChar are at end-of-string and the previous comparisons
                 * have been clean, return the difference of leading zero counts.
                 */
                return aCount - bCount;
            }
            
            // Plain char code comparison, so case matters: 'B' (66) sorts before 'a' (97).
            if (aChar < bChar) {
                /* 
                 * aChar is lesser than bChar
                 */
                return -1;
            } else if (aChar > bChar) {
                /*
                 * bChar is lesser than aChar
                 */
                return 1;
            }
            aPos++;
            bPos++;
        }
    }

    @Override
    public int compare(final Object a, final Object b) {
        // Non-String arguments throw ClassCastException, and null arguments throw
        // NullPointerException in charAtOrNull.
        return compareNatural((String) a, (String) b);
    }
}
