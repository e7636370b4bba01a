/*
 * Reads system load figures from a native library. If the library failed to load, it returns a
 * zero-filled three-element array.
 */
package nextapp.shell;

import android.util.Log;

import nextapp.sp.AppConstants;

public class NativeStat {

	public static final boolean available;

	static {
		boolean loaded = false;
		try {
			System.loadLibrary("native-stat");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			Log.w(AppConstants.LOG_TAG, "Unable to load native library for system stats.", e);
		}
		available = loaded;
	}

	private native long[] nativeGetLoad();
	
	public long[] getLoad() {
		if (available) {
			return nativeGetLoad();
		}

		return new long[3];
	}
}
