/*
 * Stores device history samples in four SQLite tables (master, foreground, process and power) and
 * reads them back as entry lists, per-name summaries and overall spans. Timestamps are stored as
 * whole seconds and converted to and from milliseconds here, so sub-second precision is dropped on
 * write. Each public method gets its own handle from the helper and wraps any RuntimeException in
 * a RecordException. Range reads select rows overlapping the requested range. The two consumption
 * summaries also prorate each grouped row by the share of its span that lies outside that range.
 */
package nextapp.sp.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import nextapp.sp.AppConstants;

public class HistoryStore {
	
	/**
	 * Count and time bounds returned by the range methods; start and end are in milliseconds,
	 * converted from the stored seconds. Being an inner class, each instance holds a reference to
	 * the HistoryStore that built it.
	 */
	public class HistorySpan {
		public final int count;
		public final long start;
		public final long end;
		
		private HistorySpan(int count, long start, long end) {
			this.count = count;
			this.start = start;
			this.end = end;
		}
	}
	
	private final RecordDatabaseHelper helper;
	
	public HistoryStore(Context context) {
		AppConstants.init();
		this.helper = new RecordDatabaseHelper(context);
	}
	
	/**
	 * Writes one record and returns its row id. A recordId of -1 means the record has no row yet,
	 * so the insert's new id is stored back into the record. A later call with the same object
	 * then updates that row by _id instead of inserting again. Times are truncated to seconds, so
	 * a start of 12,345 ms is stored as 12.
	 */
	private long insertForeground(SQLiteDatabase db, ForegroundRecord foregroundRecord) {
		ContentValues values = new ContentValues();

		long timeStart = foregroundRecord.timeStart;
		long timeDuration = foregroundRecord.getDuration();
		
		values.put("process_name", foregroundRecord.processName);
		values.put("type", foregroundRecord.type);
		values.put("time_start", timeStart / 1000L);
		// A negative duration leaves time_end and interval out of the values. An insert then
		// leaves them at the column default, and an update leaves their stored values unchanged.
		if (timeDuration >= 0L) {
			values.put("time_end", (timeStart + timeDuration) / 1000L);
			values.put("interval", timeDuration / 1000L);
		}
		values.put("battery_usage", foregroundRecord.batteryUsage);
		values.put("cpu_usage", foregroundRecord.cpuUsage);
		values.put("flags", foregroundRecord.flags);
		
		if (foregroundRecord.recordId == -1L) {
			foregroundRecord.recordId = db.insert("history_foreground", null, values);
		} else {
			db.update("history_foreground", values, "_id=?", 
					new String[] { String.valueOf(foregroundRecord.recordId)});
		}
		
		return foregroundRecord.recordId;
	}
	
	/**
	 * Sets each entry's rate from its battery level change against the entry before it, scaled to
	 * a per-hour figure. Entries whose level did not change are held back. Once a later entry
	 * changes, they all share one rate spread over their summed intervals. The list must be in
	 * time order, as getMasterEntries supplies it.
	 */
	private void computeUsageRates(List<HistoryEntry> historyList) {
		float rateSum = 0F;
		int rateCount = 0;
		int s = historyList.size();
		HistoryEntry previous = null;
		// previous is advanced in the loop update, so after every continue the current entry still
		// becomes the next one's previous.
		for (int i = 0; i < s; previous = historyList.get(i), ++i) {
			HistoryEntry current = historyList.get(i);
			// A zero level on either side resets the run and gives rate 0. This includes the first
			// entry, which has no previous, so previous is non-null in the checks below.
			final int levelA = previous == null ? 0 : previous.batteryLevel;
			final int levelB = current.batteryLevel;
			if ((levelA == 0) || (levelB == 0)) {
				current.rate = 0F;
				rateSum = 0F;
				rateCount = 0;
				continue;
			}

			if (Math.abs(current.startTime - previous.endTime) > 1000L) {
				// There is a gap of more than a second missing, the calculated
				// rate can be off
				// due to misssing calculated entries. Ignore.
				current.rate = 0F;
				rateSum = 0F;
				rateCount = 0;
				continue;
			}

			long timeInterval = (current.endTime - current.startTime);
			if (timeInterval <= 1000L) {
				// The time interval for the current range is too short, ignore
				current.rate = 0F;
				rateSum = 0F;
				rateCount = 0;
				continue;
			}

			final float rate = (levelB - levelA) / 10f;
			// hours holds this entry's interval in milliseconds; rateSum collects the milliseconds
			// of the held run plus this entry.
			final float hours = timeInterval;
			rateSum += hours;
			if (rate == 0F) {
				// Save these up for the next time it does change
				rateCount++;
				continue;
			}
			
			final float limited = Math.min(
					1F,
					Math.max(-1F, rate));
			// Example: levels 500 then 520 over 60,000 ms with nothing held give rate 2.0, limited
			// 1.0 and rph = 1 / 60,000 × 3,600,000 = 60. The excess 1.0 later adds another 60, so
			// this entry ends at 120. With two held 60,000 ms entries before it, rateSum is
			// 180,000 and all three first get 20.
			final float rph = (limited / rateSum) * (1000F * 60F * 60F);
			
			// Update this entry and preceding entries
			for (int j = i - rateCount; j <= i; ++j) {
				HistoryEntry updateEntry = historyList.get(j);
				updateEntry.rate = rph;
			}
			
			// Add any portion of the rate beyond the limit to this entry
			current.rate += ((rate - limited) / hours) * (1000F * 60F * 60F);
			rateSum = 0F;
			rateCount = 0;
		}
	}

	/**
	 * Writes each record through one shared handle and returns how many were written; each
	 * record's recordId is set by insertForeground. There is no transaction around the loop, so a
	 * failure part-way leaves earlier records written.
	 */
	public int saveForegroundAll(List<ForegroundRecord> foregroundRecordList)
	        throws RecordException {
		
		try {
			int count = 0;
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				for (ForegroundRecord foregroundRecord : foregroundRecordList) {
					insertForeground(db, foregroundRecord);
					count++;
				}
			} finally {
				db.close();
			}
				
			return count;
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}
	
	public long saveForeground(ForegroundRecord foregroundRecord)
	        throws RecordException {
		
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				return insertForeground(db, foregroundRecord);
			} finally {
				db.close();
			}
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}

    }
	
	/**
	 * Loads master rows overlapping the range, oldest first, then fills in rates with
	 * computeUsageRates, which depends on that order. Columns are read by position, so the order
	 * of MASTER_COLUMNS decides which field each value lands in.
	 */
	public List<HistoryEntry> getMasterEntries(long timeStart, long timeEnd)
	        throws RecordException {
		
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			// A row matches if it ends after the start and begins before the end. A row ending
			// exactly at the start second is excluded.
			Cursor c = db.query("history_master", RecordDatabaseHelper.MASTER_COLUMNS,
			        "time_end > ? AND time_start < ?",
			        new String[] { String.valueOf(timeStart / 1000L),
					        String.valueOf(timeEnd / 1000L) }, null, null, "time_start");
			List<HistoryEntry> entryList = new ArrayList<HistoryEntry>();
	        if (c.moveToFirst()) {
	        	do {
					HistoryEntry historyEntry = new HistoryEntry(c.getInt(0) * 1000L, c.getInt(1) * 1000L);
					historyEntry.cpu = c.getInt(2);
					historyEntry.cpuMhz = c.getInt(3);
					historyEntry.load = c.getInt(4);
					historyEntry.batteryLevel = c.getInt(5);
					historyEntry.charging = c.getInt(6);
					historyEntry.screen = c.getInt(7);
					historyEntry.minLevel = c.getInt(8);
					historyEntry.maxLevel = c.getInt(9);
					historyEntry.resets = c.getInt(10);
					historyEntry.wakeups = c.getInt(11);
	        		entryList.add(historyEntry);
	        	} while (c.moveToNext());
	        }
	        c.close();
	        db.close();

			try {
				computeUsageRates(entryList);
			} catch (RuntimeException re) {
				throw new RecordException(re);
			}
			return entryList;
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

	/**
	 * Raw power rows for one resource name that overlap the range, in start order, with times
	 * converted back to milliseconds.
	 */
	public List<PowerEntry> getPowerEntries(String resourceName, long timeStart, long timeEnd)
	        throws RecordException {
		
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("history_power", RecordDatabaseHelper.POWER_COLUMNS,
			        "name = ? AND time_end > ? AND time_start < ?",
			        new String[] { resourceName, String.valueOf(timeStart / 1000L),
					        String.valueOf(timeEnd / 1000L) }, null, null, "time_start");
			List<PowerEntry> entryList = new ArrayList<PowerEntry>();
	        if (c.moveToFirst()) {
	        	do {
		        	
		        	PowerEntry powerEntry = new PowerEntry();
					
					powerEntry.startTime = c.getInt(0) * 1000L;
		        	powerEntry.endTime = c.getInt(1) * 1000L;
		        	powerEntry.name = c.getString(2);
		        	powerEntry.powerUse = c.getInt(3);
		        	powerEntry.wakeCount = c.getInt(4);
		        	powerEntry.wakeTime = c.getInt(5);
		        	powerEntry.flags = c.getInt(6);
		        	
		        	entryList.add(powerEntry);
		        	
	        	} while (c.moveToNext());
	        }
	        c.close();
	        db.close();
	        return entryList;
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

	/**
	 * Builds an IN clause with one ? per process name, so names travel as bound arguments. args
	 * holds the two range bounds first, matching the two leading placeholders, then the names in
	 * order. For names a and b the selection is time_end > ? AND time_start < ? AND process_name
	 * IN (?,?) GROUP BY time_start,time_end.
	 */
	public List<ProcessSample> getProcessEntries(String[] processNames, long timeStart, long timeEnd)
	        throws RecordException {
		
		try {
			StringBuilder where = new StringBuilder();
			where.append("time_end");
			where.append(" > ? AND ");
			where.append("time_start");
			where.append(" < ? AND ");
			where.append("process_name");
			where.append(" IN (");
			String[] args = new String[processNames.length + 2];
			int a = 0;
			args[a++] = String.valueOf(timeStart / 1000L);
			args[a++] = String.valueOf(timeEnd / 1000L);
			int cnt = 0;
			for (String processName : processNames) {
				args[a++] = processName;
				if (cnt == 0) {
					where.append('?');
				} else {
					where.append(",?");
				}
				cnt++;
			}
			where.append(") ");
			where.append("GROUP BY ").append("time_start").append(',').append("time_end");
			
			SQLiteDatabase db = helper.getReadableDatabase();
			// The GROUP BY sits inside the selection text while the groupBy argument is null.
			// query places the selection right after WHERE, so it still forms a valid clause. Rows
			// of different names with the same start and end collapse into one result row.
			Cursor c = db.query("history_process", RecordDatabaseHelper.PROCESS_COLUMNS,
			        where.toString(),
			        args, null, null, "time_start");
			
			List<ProcessSample> processEntryList = new ArrayList<ProcessSample>();
	        if (c.moveToFirst()) {
	        	do {
	        		ProcessSample processEntry = new ProcessSample();
	        		
	        		processEntry.startTime = c.getInt(0) * 1000L;
	        		processEntry.endTime = c.getInt(1) * 1000L;
	        		processEntry.cpuTime = c.getInt(2);
	        		processEntry.load = c.getInt(3);
	        		processEntry.foreground = c.getInt(4);
	        		
	        		processEntryList.add(processEntry);
	        		
		        } while (c.moveToNext());
		    }
	        c.close();
	        db.close();
			return processEntryList;
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

	/**
	 * Totals power data per name over the range. The flags pick the column set: both give power
	 * use, CPU usage and wake count; forTime alone gives only power use; forCount alone gives CPU
	 * usage and wake count. With neither set there is nothing to read, so the method fails before
	 * opening the database.
	 */
	public Set<PowerConsumption> getPowerConsumption(long timeStart, long timeEnd,
	        boolean forTime, boolean forCount)
	        throws RecordException {
		
		if (!forCount && !forTime) {
			throw new RecordException(new IllegalArgumentException(
			        "Requested no data."));
		}
		
		try { 
			Set<PowerConsumption> consumptionSet = new TreeSet<PowerConsumption>();
			
			SQLiteDatabase db = helper.getReadableDatabase();
			String[] columns = forTime ? (forCount ? RecordDatabaseHelper.POWER_FULL_SUMMARY_COLUMNS : RecordDatabaseHelper.POWER_SUMMARY_COLUMNS)
					: RecordDatabaseHelper.POWER_WAKE_SUMMARY_COLUMNS;
			
			// Rows with bit 1 set in flags are left out, and grouping by name yields one row per
			// resource.
			Cursor c = db.query("history_power", columns,
					"time_end > ? AND time_start < ? AND flags & 1 = 0",
					new String[] { String.valueOf(timeStart / 1000),
						String.valueOf(timeEnd / 1000) }, "name", null, null);
			
			while (c.moveToNext()) {
				String powerName = c.getString(0);
				int powerFlags = c.getInt(1);
				
				long startTime = c.getInt(2) * 1000L;
				long endTime = c.getInt(3) * 1000L;
				if (endTime < startTime) {
					continue;
				}
				
				int powerUse = 0;
				int cpuUsage = 0;
				int wakeCount = 0;

				if (forTime) {
					powerUse = c.getInt(4);
					if (forCount) {
						cpuUsage = c.getInt(5);
						wakeCount = c.getInt(6);
					}
				} else {
					cpuUsage = c.getInt(4);
					wakeCount = c.getInt(5);
				}
					
				// Example: a group spanning 1,000 to 5,000 ms, queried for 2,000 to 6,000, has
				// 1,000 ms outside on the left and none on the right. adjFactor is then 0.25, and
				// a powerUse of 400 becomes 400 - 100 = 300. Each cut is truncated to an int, so
				// small values may not shrink.
				long adjRangeTime = 0;
				
				if (startTime < timeStart) {
					adjRangeTime += timeStart - startTime;
				}

				if (endTime > timeEnd) {
					adjRangeTime += endTime - timeEnd;
				}
				
				if (adjRangeTime > 0L) {
					float adjFactor = (float) adjRangeTime / (float) (endTime - startTime);
					powerUse -= (int) (powerUse * adjFactor);
					cpuUsage -= (int) (cpuUsage * adjFactor);
					wakeCount -= (int) (wakeCount * adjFactor);
				}
				
				consumptionSet.add(new PowerConsumption(powerName, powerFlags, startTime, endTime, powerUse, cpuUsage, wakeCount));
			}

			c.close();
			db.close();
			
			return Collections.unmodifiableSet(consumptionSet);
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}
	
	/**
	 * Column 0 of SUMMARY_COLUMNS is read as the count, and columns 1 and 2 as start and end in
	 * seconds. With no result row, a RecordException with no cause is thrown.
	 */
	public HistorySpan getMasterRange() throws RecordException {

		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("history_master", RecordDatabaseHelper.SUMMARY_COLUMNS,
					null, null, null, null, null);

			if (c.moveToNext()) {
				HistorySpan stats = new HistorySpan(c.getInt(0), c.getLong(1) * 1000L, c.getLong(2) * 1000L);
				c.close();
		        db.close();
				return stats;
			} else {
				throw new RecordException(null);
			}
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}
	
	/**
	 * timeBefore must be in seconds, the unit of time_start. Ten days in milliseconds divided by
	 * 1000 is 864,000 seconds. Rows starting before that cutoff are deleted from all four tables;
	 * for timeBefore 1,000,000 the cutoff is 136,000.
	 */
	public void deleteBefore(long timeBefore) throws RecordException {
		
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			long adjTimeBefore = timeBefore - TimeUnit.MILLISECONDS.convert(10, TimeUnit.DAYS) / 1000L;
			db.delete("history_foreground", "time_start < ?", new String[] { String.valueOf(adjTimeBefore) });
			db.delete("history_master", "time_start < ?", new String[] { String.valueOf(adjTimeBefore) });
			db.delete("history_process", "time_start < ?", new String[] { String.valueOf(adjTimeBefore) });
			db.delete("history_power", "time_start < ?", new String[] { String.valueOf(adjTimeBefore) });
	        db.close();
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}
	
	/**
	 * Inserts one power row per map value; keys are ignored. An entry with no positive power use,
	 * wake count or wake time is skipped, so all-zero or negative samples leave no row.
	 */
	public void savePowerEntries(Map<String, PowerEntry> powerEntryMap) throws RecordException {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				for (PowerEntry powerEntry : powerEntryMap.values()) {
					if ((powerEntry.powerUse <= 0) && (powerEntry.wakeCount <= 0) && (powerEntry.wakeTime <= 0)) {
						continue;
					}
					ContentValues values = new ContentValues();
					
					values.put("time_start", powerEntry.startTime / 1000L);
					values.put("time_end", powerEntry.endTime / 1000L);
					values.put("name", powerEntry.name);
					values.put("power_use", powerEntry.powerUse);
					values.put("wake_count", powerEntry.wakeCount);
					values.put("wake_time", powerEntry.wakeTime);
					values.put("flags", powerEntry.flags);
					
					db.insert("history_power", null, values);
				}
			} finally {
				db.close();
			}
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

	/**
	 * Inserts one master row, then calls deleteBefore with this entry's start in seconds, so each
	 * save also prunes all four tables. The insert's handle is closed before deleteBefore opens
	 * its own.
	 */
	public void saveMasterEntry(HistoryEntry historyEntry)
	        throws RecordException {
		
		try {
			final long timeStart = historyEntry.startTime / 1000L;
			final long timeEnd = historyEntry.endTime / 1000L;
			
			ContentValues values = new ContentValues();
			
			values.put("time_start", timeStart);
			values.put("time_end", timeEnd);
			// Several fields go under differently named columns: cpuMhz as cpu_clock, minLevel as
			// cell_signal, maxLevel as wifi_signal, resets as power_state and wakeups as flags.
			// MASTER_COLUMNS must list them in the positions getMasterEntries reads.
			values.put("cpu_usage", historyEntry.cpu);
			values.put("cpu_clock", historyEntry.cpuMhz);
			values.put("load", historyEntry.load);
			values.put("battery_charge", historyEntry.batteryLevel);
			values.put("battery_charging", historyEntry.charging);
			values.put("screen_usage", historyEntry.screen);
			values.put("cell_signal", historyEntry.minLevel);
			values.put("wifi_signal", historyEntry.maxLevel);
			values.put("power_state", historyEntry.resets);
			values.put("flags", historyEntry.wakeups);
			
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.insert("history_master", null, values);
			} finally {
				db.close();
			}
			
			deleteBefore(timeStart);
			
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
    }
	
	/**
	 * Loads foreground records overlapping the range, newest first. Each row id is restored, so a
	 * later saveForeground updates that row rather than inserting. A null CPU or battery column
	 * leaves that field as the constructor set it.
	 */
	public List<ForegroundRecord> getForegroundEntries(long timeStart, long timeEnd)
	        throws RecordException {

		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("history_foreground", RecordDatabaseHelper.FOREGROUND_COLUMNS,
					"time_end > ? AND time_start < ?",
					new String[] { String.valueOf(timeStart / 1000),
			        		String.valueOf(timeEnd / 1000) }, null, null, 
			        		"time_start DESC");
	        List<ForegroundRecord> foregroundRecords = new ArrayList<ForegroundRecord>();
	        if (c.moveToFirst()) {
	        	do {
	        		String processName = c.getString(1);
	        		int type = c.getInt(2);
	        		long ts = c.getLong(3) * 1000L;
	        		// A null column 4 is passed to the constructor as Long.MIN_VALUE.
	        		long td = c.isNull(4) ? Long.MIN_VALUE : c.getLong(4) * 1000L;
	        		ForegroundRecord record = new ForegroundRecord(ts, td, processName, type);
	        		record.recordId =  c.getInt(0);
	        		record.flags = c.getInt(5);
	        		if (!c.isNull(6)) { 
		        		record.cpuUsage = c.getInt(6);
		        	}
	        		if (!c.isNull(7)) { 
		        		record.batteryUsage = c.getInt(7);
		        	}
	        		foregroundRecords.add(record);
	        	} while (c.moveToNext());
	        }
	        c.close();
	        db.close();
	        return foregroundRecords;
        } catch (RuntimeException re) {
    		throw new RecordException(re);
        }
	}

	public List<ProcessSample> getProcessEntriesByName(String processName, long timeStart, long timeEnd)
	        throws RecordException {
		
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("history_process", RecordDatabaseHelper.PROCESS_COLUMNS,
			        "time_end > ? AND time_start < ? AND process_name = ?",
			        new String[] { String.valueOf(timeStart / 1000L),
					        String.valueOf(timeEnd / 1000L), processName }, null,
			        null, "time_start");
			List<ProcessSample> processEntryList = new ArrayList<ProcessSample>();
	        if (c.moveToFirst()) {
	        	do {
	        		ProcessSample processEntry = new ProcessSample();
	        		processEntry.startTime = c.getInt(0) * 1000L;
	        		processEntry.endTime = c.getInt(1) * 1000L;
					processEntry.cpuTime = c.getInt(2);
					processEntry.load = c.getInt(3);
					processEntry.foreground = c.getInt(4);
					processEntryList.add(processEntry);
	        	} while (c.moveToNext());
	        }
	        c.close();
	        db.close();
			return processEntryList;
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}
	
	public HistorySpan getForegroundRange()
	        throws RecordException {
		
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("history_foreground", RecordDatabaseHelper.SUMMARY_COLUMNS,
			        null, null, null,
			        null, null);
	        if (c.moveToNext()) {
	        	HistorySpan stats = new HistorySpan(c.getInt(0), c.getLong(1) * 1000L, c.getLong(2) * 1000L);
	        	c.close();
	        	db.close();
	        	return stats;
	        } else {
	        	throw new RecordException(null);
	        }
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

	/**
	 * Inserts one process row per map value with nonzero cpuTime. The type column is 2 for
	 * OS_PROCESS and 1 for anything else, including null, which also logs a warning.
	 * getProcessUsage maps 2 back to OS_PROCESS and every other value to VM_PROCESS.
	 */
	public void saveProcessEntries(Map<ProcessKey, ProcessSample> processEntryMap) throws RecordException {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				for (ProcessSample processEntry : processEntryMap.values()) {
					if (processEntry.cpuTime == 0) {
						continue;
					}
					
					int processType;
					
					if (processEntry.type == null) {
						processType = 1;
						Log.w(AppConstants.LOG_TAG, "Process type not set.");
					} else {
						switch (processEntry.type) {
							case OS_PROCESS:
								processType = 2;
								break;
											
							default:
							case VM_PROCESS:
								processType = 1;
								break;
						}
					}
					
					ContentValues values = new ContentValues();
					
					values.put("time_start", processEntry.startTime / 1000L);
					values.put("time_end", processEntry.endTime / 1000L);
					values.put("cpu_time", processEntry.cpuTime);
					values.put("total_cpu_time", processEntry.cpuTotal);
					values.put("pid", processEntry.pid);
					values.put("process_name", processEntry.name);
					values.put("type", processType);
					// load is stored as foreground_time, foreground as flags and spare as uid; the
					// column positions in PROCESS_COLUMNS decide how reads map them back.
					values.put("foreground_time", processEntry.load);
					values.put("flags", processEntry.foreground);
					values.put("uid", processEntry.spare);
					
					db.insert("history_process", null, values);
					
				}
			} finally {
				db.close();
			}
		
		} catch (RuntimeException re) {
		throw new RecordException(re);
		}

	}

	/**
	 * Per-process load over the range, one entry per process name, prorated like
	 * getPowerConsumption but only for load. An empty or reversed range returns an empty set
	 * without opening the database. Each result carries the requested range, not the row's own
	 * span.
	 */
	public Set<ProcessConsumption> getProcessUsage(long timeStart, long timeEnd) throws RecordException {

		if (timeEnd - timeStart <= 0L) {
			return Collections.emptySet();
		}
		
		try { 
			Set<ProcessConsumption> processConsumptionSet = new TreeSet<ProcessConsumption>(ProcessConsumption.CONSUMPTION_ORDER);
			
			SQLiteDatabase db = helper.getReadableDatabase();
			
			Cursor c = db.query("history_process", RecordDatabaseHelper.PROCESS_SUMMARY_COLUMNS,
					"time_end > ? AND time_start < ?",
					new String[] { String.valueOf(timeStart / 1000), String.valueOf(timeEnd / 1000) }, "process_name", null, null);

			while (c.moveToNext()) {
				ProcessType processType;
				int pType = c.getInt(2);
				if (pType == 2) {
					processType = ProcessType.OS_PROCESS;
				} else {
					processType = ProcessType.VM_PROCESS;
				}
				
				String processName = c.getString(1);
				int pid = c.getInt(0);
				int load = c.getInt(3);
				
				long startTime = c.getInt(4) * 1000L;
				long endTime = c.getInt(5) * 1000L;
				if (endTime < startTime) {
					continue;
				}
					
				long adjRangeTime = 0;
				
				if (startTime < timeStart) {
					adjRangeTime += timeStart - startTime;
				}

				if (endTime > timeEnd) {
					adjRangeTime += endTime - timeEnd;
				}
				
				if (adjRangeTime > 0L) {
					float adjFactor = (float) adjRangeTime / (float) (endTime - startTime);
					load -= (int) (load * adjFactor);
				}
				
				processConsumptionSet.add(new ProcessConsumption(pid, processName, processType, load, timeStart, timeEnd));
			}

			c.close();
			db.close();
			
			return Collections.unmodifiableSet(processConsumptionSet);
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

	public HistorySpan getProcessRange() throws RecordException {
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("history_process", RecordDatabaseHelper.SUMMARY_COLUMNS,
					null, null, null,
					null, null);
			if (c.moveToNext()) {
				HistorySpan stats = new HistorySpan(c.getInt(0), c.getLong(1) * 1000L, c.getLong(2) * 1000L);
				c.close();
				db.close();
				return stats;
			} else {
				throw new RecordException(null);
			}
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

	/**
	 * Returns a list whose first element is the idle total, with a null name, followed by type-1
	 * processes in descending interval_sum order, which the LinkedHashMap preserves. Rows of types
	 * other than 1 and 3 are dropped. Each fraction is time over the requested range length, so
	 * 900,000 ms idle in a 3,600,000 ms range gives 0.25. A zero-length range makes the float
	 * division give NaN or infinity rather than throw.
	 */
	public List<ProcessId> getForegroundSummary(long timeStart, long timeEnd)
			throws RecordException {
		try {
			List<ProcessId> foregroundSummaryList = new ArrayList<ProcessId>();
			
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("history_foreground", RecordDatabaseHelper.PROCESS_INTERVAL_COLUMNS,
					"time_end > ? AND time_start < ?",
					new String[] { String.valueOf(timeStart / 1000L), String.valueOf(timeEnd / 1000L) },
					"process_name", null, "interval_sum DESC");
			
			Map<String,Long> packages = new LinkedHashMap<String, Long>();
			int idleTimeMillis = 0;
			
			while (c.moveToNext()) {
				String packageName = c.getString(0);
				int typeId = c.getInt(1);
				long t = c.getInt(2) * 1000L;
				
				switch (typeId) {
				case 1:
					packages.put(packageName, t);
					break;
				case 3:
					idleTimeMillis += t;
					break;
				}
			}
			
			c.close();
			db.close();
			
			float totalTime = timeEnd - timeStart;
			foregroundSummaryList.add(new ProcessId(null, (float) idleTimeMillis / totalTime, idleTimeMillis));
			
			for (String packageName : packages.keySet()) {
				long t = packages.get(packageName);
				foregroundSummaryList.add(new ProcessId(packageName, ((float) t / totalTime), t));
			}
			
			return Collections.unmodifiableList(foregroundSummaryList);
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

	public HistorySpan getPowerRange() throws RecordException {
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("history_power", RecordDatabaseHelper.SUMMARY_COLUMNS,
					null, null, null,
					null, null);
			if (c.moveToNext()) {
				HistorySpan stats = new HistorySpan(c.getInt(0), c.getLong(1) * 1000L, c.getLong(2) * 1000L);
				c.close();
				db.close();
				return stats;
			} else {
				throw new RecordException(null);
			}
		} catch (RuntimeException re) {
			throw new RecordException(re);
		}
	}

}
