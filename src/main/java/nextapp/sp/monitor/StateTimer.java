/*
 * Accumulates how long each path stays current while timing is enabled. It also broadcasts start
 * and stop intents when the path enters or leaves the home packages. broadcastWatchState feeds
 * path changes to switchState, which charges the elapsed time to the outgoing path. takeSnapshot
 * forces such a charge, returns the accumulated map and starts a fresh one.
 */
package nextapp.sp.monitor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nextapp.sp.AppConstants;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.util.FormatUtils;

public final class StateTimer {
			
	private static long snapshotTime = 0;
	private static String currentPath = ".";
	private static int currentMode = 3;
	private static Set<String> watchedPackages; 
	private static boolean watching;
	private static boolean enabled;
	private static Map<String, Long> durations = new HashMap<String, Long>();
	private static long lastTime = 0L;
	
	public static class Snapshot {
		
		private final Map<String,Long> durations;
		
		public final long totalDuration;

		private Snapshot(Map<String, Long> durations, long totalDuration) {
			this.durations = Collections.unmodifiableMap(durations);
			this.totalDuration = totalDuration;
		}
		
		public long getDuration(String actionId) {
			Long duration = durations.get(actionId);
			if (duration == null) {
				return 0L;
			}
			
			return duration;
		}

		@Override
		public String toString() {
			// The TreeMap lists actions in sorted key order.
			Map<String, Long> t = new TreeMap<String, Long>(durations);
			StringBuilder sb = new StringBuilder();
			sb.append("FSM duration: ");
			sb.append(FormatUtils.formatFloat((float) totalDuration));
			sb.append("ms\n");
			for (String key: t.keySet()) {
				long pK = t.get(key);
				sb.append("- ");
				sb.append(key);
				sb.append(": ");
				sb.append(FormatUtils.formatFloat((float) t.get(key).longValue()));
				sb.append("ms\n");
			}
			return sb.toString();
		}
	}

	/**
	 * Returns a snapshot of current state durations since last snapshot.
	 */
	public static Snapshot takeSnapshot() {
		// Uses the same monitor as the static synchronized switchState, so a snapshot cannot
		// interleave with a state change.
		synchronized (StateTimer.class) {
			switchState(currentPath, currentMode, true);
			long t = System.currentTimeMillis();
			// snapshotTime starts at 0, so the first snapshot's total is the full current clock
			// value.
			long delta = t - snapshotTime;
			snapshotTime = t;
			Map<String, Long> m = durations;
			durations = new HashMap<String, Long>();
			return new Snapshot(m, delta);
		}
	}
	
	/* package */ static void loadPackages(Context context) {
		watchedPackages = ArchiveManager.getHomePackages(context);
	}
	
	/* package */ static void broadcastWatchState(Context context, String path, int mode) {
		if (enabled) {
			switchState(path, mode, false);
		}
		
		// Tracked even when timing is disabled. An intent is sent only when the watched flag
		// flips.
		boolean watching = path != null && watchedPackages != null && watchedPackages.contains(path);
		if (StateTimer.watching != watching) {
			StateTimer.watching = watching;
			String action = watching ? AppConstants.START_INTENT_ACTION : AppConstants.STOP_INTENT_ACTION;
			Intent intent = new Intent(action);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
	
	private static synchronized void switchState(String state, int mode, boolean force) {
		// Modes other than 1 and 3 are ignored entirely.
		if (mode != 1 && mode != 3) {
			return;
		}
		
		if (state == null) {
			state = ".";
		}
		
		// A forced call with an unchanged path still charges the elapsed time, which lets a
		// snapshot include the interval in progress.
		if (!force && currentPath.equals(state)) {
			return;
		}
		
		long t = System.currentTimeMillis();
		long delta = t - lastTime;

		// The first timed call only starts the clock and leaves currentPath unchanged.
		if (lastTime == 0L) {
			// Initial state.
			lastTime = t;
			return;
		}
		
		lastTime = t;
		// Example: if the current path "a" holds 200 ms, the last switch was at 1000 and now is
		// 1500, then "a" becomes 700 ms.
		Long d = durations.get(currentPath);
		if (d == null) {
			d = delta;
		} else {
			d = d + delta;
		}
		durations.put(currentPath, d);
		
		currentPath = state;
		currentMode = mode;
	}

	/* package */ static void setEnabled(boolean enabled) {
		if (StateTimer.enabled == enabled) {
			return;
		}
		
		StateTimer.enabled = enabled;
		// Disabling discards the accumulated durations by taking a snapshot and dropping it.
		if (!enabled) {
			// Clear stats.
			takeSnapshot();
		}
	}
}
