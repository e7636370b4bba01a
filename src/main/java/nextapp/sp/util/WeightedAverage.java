/*
 * Accumulates value-weight pairs and reports their weighted mean; with no weight added, average
 * returns NaN.
 */
package nextapp.sp.util;

public class WeightedAverage {
    private float weightedSum;
    private float totalWeight;

    public float average() {
        return weightedSum / totalWeight;
    }

    public void add(float value, float weight) {
        weightedSum += value * weight;
        totalWeight += weight;
    }
}
