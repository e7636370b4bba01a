/*
 * A mutable power sample for one name over a time span, which addWeighted can merge other samples
 * into.
 */
package nextapp.sp.history;

public class PowerEntry {

	private boolean merged;
	public long startTime;
	public long endTime;
	private float weightSum;
	
	public int uid;
	public int pid;
	public String name;
	public int flags;
	public int powerUse;
	public int screenUse;
	public int wakeCount;
	public int wakeTime;
	public float wakeCountWeighted;
	public float wakeTimeWeighted;
	
	public PowerEntry() {
		merged = false;
		powerUse = 0;
		screenUse = -1;
		wakeCount = 0;
		uid = -1;
		wakeTime = 0;
		pid = -1;

		wakeCountWeighted = 0;
		wakeTimeWeighted = 0;
	}
	
	public PowerEntry(long startTime, long endTime) {
		this();
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Adds weight × factor of each counter. The compound assignment truncates the int fields,
	 * while the float copies keep the fractions. Adding wakeCount 3 at weight 0.5 and factor 1 to
	 * a fresh entry gives wakeCount 1 but wakeCountWeighted 1.5.
	 */
	public void addWeighted(PowerEntry powerEntry, final float weight, final float factor) {
		merged = true;
		weightSum += weight;
		powerUse += powerEntry.powerUse * weight * factor;
		wakeCount += powerEntry.wakeCount * weight * factor;
		wakeCountWeighted += (powerEntry.wakeCount * weight * factor);
		wakeTime += powerEntry.wakeTime * weight * factor;
		wakeTimeWeighted += (powerEntry.wakeTime * weight * factor);
		
	}
	
}
