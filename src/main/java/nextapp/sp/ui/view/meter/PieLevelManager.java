package nextapp.sp.ui.view.meter;

/**
 * Splits a value into one slice per color: the part inside each threshold band, plus what remains
 * up to the highest threshold.
 */
public class PieLevelManager {
    
    public final int[] colors;
    private final float[] thresholds;
    private final float maxThreshold;
    
    /**
     * thresholds represents the highest value for each color threshold
     * 
     * @param thresholds highest value for each color threshold; must have one element fewer than colors
     * @param colors color of each level
     */
    public PieLevelManager(float[] thresholds, int[] colors) {
        if (thresholds.length != colors.length - 1) {
            throw new IllegalArgumentException("PieLevelManager: thresholds.length " +
                    " must equal colors.length - 1.");
        }
        
        this.colors = colors;
        this.thresholds = thresholds;
        // Thresholds are taken as ascending, and the last one is full scale. An empty array (one
        // color) fails here with an index exception.
        maxThreshold = thresholds[thresholds.length - 1];
    }
    
    /**
     * Example: thresholds {50, 80} and value 60 give {50, 10, 20}. The slices always add up to
     * maxThreshold.
     */
    public float[] getLevels(float value) {
        // Clamping to 0..maxThreshold keeps every slice non-negative.
        value = Math.min(value, maxThreshold);
        value = Math.max(0, value);
        
        float threshold = 0;
        
        float[] levels = new float[thresholds.length + 1];
        levels[levels.length - 1] = maxThreshold - value;
        
        for (int i = 0; i < thresholds.length; i++) {
            float threshold1 = thresholds[i];
            threshold1 = Math.min(threshold1, value);
            levels[i] = threshold1 - threshold;
            threshold = threshold1;
        }
        
        return levels;
    }
}
