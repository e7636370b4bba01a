/*
 * Gathers CPU facts from procfs and sysfs. A static initializer picks a temperature sensor file
 * and its divisor, counts cores, reads the boot time, and creates the shared usage tracker and
 * frequency monitor. getCpuInfo parses /proc/cpuinfo once into an unmodifiable map that is reused
 * afterwards. update refreshes the tracker only when the license level allows it, and always
 * samples the monitor. getTemperature rereads the chosen sensor file on every call.
 */
package nextapp.sp.hardware;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;
import nextapp.sp.License;
import nextapp.sp.util.FileUtils;
import nextapp.sp.util.FileValueReader;

@SuppressLint("DefaultLocale")
public final class CpuInfo {
	/**
	 * Matches the /proc/stat line "btime <n>" and captures the boot time in seconds since the
	 * epoch.
	 */
	private static final Pattern bootTimePattern = Pattern.compile("^btime\\s+(\\d+)");

	/**
	 * Matches per-core lines such as "cpu0". The aggregate "cpu " line has no digit, so it is not
	 * counted.
	 */
	private static final Pattern cpuCorePattern = Pattern.compile("^cpu\\d+", Pattern.CASE_INSENSITIVE);

	/**
	 * Set on the first getCpuInfo call and never refreshed. A failed read still caches whatever
	 * was parsed, possibly an empty map.
	 */
	private static Map<String, String> cachedCpuInfo = null;

	public static final long bootTime;

	public static final int presentCpuCount;

	/**
	 * Always at least 1: the larger of the present-CPU count and the number of per-core stat
	 * lines.
	 */
	public static final int cpuCount;

	private static final File cpuInfoFile;

	private static final File statFile;

	public static final CpuUsageTracker usageTracker;

	public static final CpuFrequencyMonitor monitor;

	private static final String tempPath;

	/**
	 * Divisor applied to raw sensor readings, chosen once at class load.
	 */
	private static final int tempScale;

	/**
	 * Scales a value relative to the CPU core count and the given maximum
	 * frequency (in MHz), i.e. divides it by the core count times the maximum
	 * frequency in GHz.
	 * 
	 * @param frequencyMhz Value to scale.
	 * @param maxFrequencyMhz Maximum frequency, in MHz.
	 * @return Scaled value.
	 */
	public static float scaleLoad(float frequencyMhz, float maxFrequencyMhz) {
		// Example: with 4 cores and 2000 MHz the ratio is 8, so a value of 4000 scales to 500.
		double ratio = (cpuCount * maxFrequencyMhz / 1000);
		return frequencyMhz / (float) ratio;
	}

	public static Map<String, String> getCpuInfo() {
		if (cachedCpuInfo == null) {
			Map<String, String> mutableCpuInfo = new HashMap<String, String>();
			BufferedReader r = null;
			try {
				r = new BufferedReader(new FileReader(cpuInfoFile), 256);

				for (;;) {
					String line = r.readLine();
					if (line == null) {
						break;
					}

					// Lines without a colon, such as blank separators, are skipped. Repeated keys
					// from per-core blocks overwrite earlier ones, so the last block wins.
					int index = line.indexOf(":");
					if (index == -1) {
						continue;
					}

					String key = line.substring(0, index).trim().toLowerCase();
					String value = line.substring(index + 1).trim();
					mutableCpuInfo.put(key, value);
				}
			} catch (RuntimeException e) {
				logFailure(null, e);
			} catch (IOException e) {
				logFailure(null, e);
			} finally {
				if (r != null) {
					try {
						r.close();
					} catch (IOException e) {
						logFailure(null, e);
					}
				}
			}

			// Cached even after a read failure, so a later call does not retry the read.
			cachedCpuInfo = Collections.unmodifiableMap(mutableCpuInfo);
		}
		return cachedCpuInfo;
	}

	/**
	 * Updates CPU information.
	 * 
	 * @param context Application context, needed to identify license level.
	 * @param oneShotOverhead Passed on to the usage tracker.
	 */
	public static void update(Context context, boolean oneShotOverhead) {
		License.Level level = License.getFeatureLevel(context, License.ProcessDataScope.OVERALL_DATA);
		// The usage tracker needs an available license level, and it is told whether root is
		// available. The frequency monitor is sampled regardless.
		if (level.available) {
			usageTracker.refresh(context, level.root, oneShotOverhead);
		}
		monitor.sample();
	}

	private static void logFailure(String s, Exception e) {
		if (s == null) {
			s = "CPU monitoring failure.";
		}

		if (e == null) {
			Log.w(AppConstants.LOG_TAG, s);
		} else {
			Log.w(AppConstants.LOG_TAG, s, e);
		}
	}

	public static int getTemperature() {
		if (tempPath == null) {
			return Integer.MIN_VALUE;
		}

		String tempLine = FileValueReader.readFirstLine(tempPath);
		if (tempLine == null) {
			return Integer.MIN_VALUE;
		}

		// Only the first space-separated token of the line is parsed.
		StringTokenizer st = new StringTokenizer(tempLine, " ");
		if (!st.hasMoreTokens()) {
			return Integer.MIN_VALUE;
		}
		String temp = st.nextToken();
		try {
			if (temp.indexOf('.') != -1) {
				// Returns ten times the reading divided by tempScale; for example, 45000 with
				// scale 1000 gives 450. Integer.MIN_VALUE means there is no sensor, the line is
				// empty, or the value is unparsable.
				return (int) (10 * Float.parseFloat(temp) / tempScale);
			} else {
				return (10 * Integer.parseInt(temp)) / tempScale;
			}
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	static {
		String tmpTempPath = FileUtils.firstReadableFile(new String[] {
				"/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
				"/sys/devices/platform/omap/omap_i2c.1/i2c-1/1-0048/temp1_input" });
		// A file from the first candidate group always uses divisor 1000.
		int tmpTempScale = tmpTempPath == null ? 1 : 1000;

		if (tmpTempPath == null) {
			tmpTempPath = FileUtils.firstReadableFile(new String[] {
					"/sys/devices/platform/tegra-i2c.4/i2c-4/4-004c/temperature",
					"/sys/devices/virtual/thermal/thermal_zone1/temp" });
			if (tmpTempPath != null) {
				// The divisor is guessed from the size of the first reading: 45000 gives 1000,
				// 4500 gives 100, 450 gives 10 and 45 gives 1. An unparsable reading keeps 1.
				String tempLine = FileValueReader.readFirstLine(tmpTempPath);
				tmpTempScale = 1;
				try {
					int temp = Integer.parseInt(tempLine);
					if (temp > 10000) {
						tmpTempScale = 1000;
					} else if (temp > 1000) {
						tmpTempScale = 100;
					} else if (temp > 100) {
						tmpTempScale = 10;
					}
				} catch (NumberFormatException e) {
					// Invalid temperature
				}
			}
		}
		tempPath = tmpTempPath;
		tempScale = tmpTempScale;

		cpuInfoFile = new File("/proc/cpuinfo");
		statFile = new File("/proc/stat");

		long tmpBootTime = 0;
		int cpusFound = 0;
		int tmpMax = 0;
		try {
			// All lines are read first and then matched.
			if (statFile.canRead() && statFile.exists()) {
				List<String> statLines = new ArrayList<String>();
				try {
					BufferedReader r = new BufferedReader(new FileReader(statFile), 132);
					for (;;) {
						String l = r.readLine();
						if (l == null) {
							break;
						}
						statLines.add(l);
					}
					r.close();
				} catch (IOException e) {
					Log.w(AppConstants.LOG_TAG, "Failed to read CPU data.", e);
				}

				for (String l : statLines) {
					Matcher m = cpuCorePattern.matcher(l);
					if (m.find()) {
						++cpusFound;
						continue;
					}

					m = bootTimePattern.matcher(l);
					if (m.find()) {
						tmpBootTime = Long.parseLong(m.group(1));
						continue;
					}
				}
			}

			// The file holds ranges such as "0-3". Splitting on ',' and '-' keeps the highest
			// index, 3, so presentCpuCount becomes 4. Any runtime failure here is caught below;
			// with tmpMax left at 0, presentCpuCount is 1.
			String cpuPresent = FileValueReader.readFirstLine("/sys/devices/system/cpu/present");
			StringTokenizer st = new StringTokenizer(cpuPresent, ",-");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				try {
					int val = Integer.parseInt(s);
					if (val > tmpMax) {
						tmpMax = val;
					}
				} catch (NumberFormatException e) {
					// Don't count it.
				}
			}
		} catch (RuntimeException e) {
			Log.w(AppConstants.LOG_TAG, "Failed to read CPU data.", e);
		}
		presentCpuCount = tmpMax + 1;
		bootTime = tmpBootTime;
		// Example: present "0-7" gives 8, and 4 stat core lines give 4, so cpuCount is 8.
		cpuCount = Math.max(1, Math.max(presentCpuCount, cpusFound));
		usageTracker = new CpuUsageTracker();
		monitor = new CpuFrequencyMonitor(true);
	}
}
