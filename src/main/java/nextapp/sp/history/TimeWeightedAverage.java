/*
 * Averages a stepwise value weighted by how long each value held. update() credits the old value
 * with the time since the last call, and reset() starts a new window but keeps the current value,
 * which average() returns when no time has been recorded.
 */
package nextapp.sp.history;

class TimeWeightedAverage {
    private float currentValue;
    private long lastTime;
    private float weightedSum = 0;
    private long totalTime = 0;

    float average() {
        if (totalTime == 0) return currentValue;
        return weightedSum / totalTime;
    }

    void update(float value) {
        long now = System.currentTimeMillis();
        long deltaTime = now - lastTime;
        weightedSum += deltaTime * currentValue;
        totalTime += deltaTime;
        currentValue = value;
        lastTime = now;
    }

    void reset() {
        lastTime = System.currentTimeMillis();
        weightedSum = 0;
        totalTime = 0;
    }
}
