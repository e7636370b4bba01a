/*
 * Measures a path's disk usage by borrowing a pooled shell, reading the "/" entry of FileLister's
 * usage map, and handing the shell back to the pool afterwards.
 */
package nextapp.shell;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import nextapp.sp.AppConstants;
import nextapp.sp.task.TaskException;

public final class DiskUsage {
	  
	public static long measure(Context context, ShellType shellType, String path) throws IOException {
		if (path == null) {
			return 0L;
		}

		long result = 0L;
		InteractiveShell shell = ShellPool.acquire(context, shellType);
		boolean error = false;
		
		try {
			long t0 = System.currentTimeMillis();
			Map<String, Long> m = FileLister.getDiskUsage(shell, path, true);
			Long value = m.get("/");
			if (value != null) {
				result = value;
			}
			
		} catch (ShellException e) {
			// Marks the shell as failed so the release below reports it to the pool.
			error = true;
			throw new IOException(e);
		} catch (TaskException e) {
			// A failed task yields 0 instead of an exception.
			result = 0L;
		} finally {
			try {
				// Release failures are only logged, so they never replace the result or the error
				// already being thrown.
				ShellPool.release(context, shell, error);
			} catch (IOException e) {
				Log.w(AppConstants.LOG_TAG, "Failed to release shell.", e);
			}
		}
		return result;
	  }
}
