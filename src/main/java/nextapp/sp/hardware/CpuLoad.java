/*
 * Tracks CPU load from the three load averages that nativeStat.getLoad() reports in thousandths,
 * all under one class-wide lock in sample(). Each sample publishes the averages in the public
 * fields, lowers the floored minimum, and writes the 1-minute average into a 140-slot ring buffer
 * that getLoad reads back by offset.
 */
package nextapp.sp.hardware;

import nextapp.shell.NativeStat;

public final class CpuLoad {

	private static int minLoad = 1000;
	
	private static int historyIndex = 0;
	private static final int HISTORY_SIZE = 140;
	private static final float[] history = new float[HISTORY_SIZE];
	
	private static final NativeStat nativeStat = new NativeStat();
	
	private static long lastSampleTime = 0;
	
	public static float loadAverage1;
	public static float loadAverage5;
	public static float loadAverage15;
	
	/**
	 * @param index Index back in history to retrieve prior load.
	 * 1 represents the most recent,
	 * 2 represents 2 ago,
	 * etc.
	 * @return The cpu load at the data point requested.
	 */
	public static float getLoad(int index) {
		return history[(historyIndex + HISTORY_SIZE - index) % HISTORY_SIZE];
	}
	
	public static int getMinLoad() {
		// minLoad starts at the 1000 sentinel, so 0 is returned until some average in (0, 100) has
		// been seen.
		return minLoad < 1000 ? minLoad : 0;
	}
	
	/**
	 * Get a sample of the current load.
	 */
	public static void sample() {
		synchronized (CpuLoad.class) {
			float l;
			long now = System.currentTimeMillis();
			long[] loads = nativeStat.getLoad();
			float loadAverage1 = loads[0] / 1000f;
			float loadAverage5 = loads[1] / 1000f;
			float loadAverage15 = loads[2] / 1000f;
			
			l = loadAverage1;
			if (l > 0 && l < 100 && l < minLoad) {
				minLoad = (int) Math.floor(l);
			}
			l = loadAverage5;
			if (l > 0 && l < 100 && l < minLoad) {
				minLoad = (int) Math.floor(l);
			}
			l = loadAverage15;
			if (l > 0 && l < 100 && l < minLoad) {
				minLoad = (int) Math.floor(l);
			}
			
			CpuLoad.loadAverage1 = loadAverage1;
			CpuLoad.loadAverage5 = loadAverage5;
			CpuLoad.loadAverage15 = loadAverage15;
			
			// One slot per 2 seconds elapsed, clamped to 1..140. A gap of 7000 ms writes 3 copies,
			// and the first call (lastSampleTime 0) fills the whole buffer.
			int sampleCount = Math.max(1, (int) Math.min(HISTORY_SIZE, (now - lastSampleTime) / 2000));
			for (int i = 0; i < sampleCount; i++) {
				historyIndex++;
				history[historyIndex % HISTORY_SIZE] = loadAverage1;
			}
			
			lastSampleTime = now;
		}
	}
}
