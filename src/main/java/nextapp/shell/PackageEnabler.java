/*
 * Toggles Android package and component enabled states by running the change through a pooled root
 * shell. Each method acquires a root shell from ShellPool, hands it to FileLister, and returns it
 * to the pool in a finally block. A ShellException marks the shell dirty so the pool closes it
 * instead of reusing it. Both that and any IOException from acquiring surface as
 * ApplicationException.
 */
package nextapp.shell;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import nextapp.sp.AppConstants;
import nextapp.sp.ApplicationException;

public final class PackageEnabler {

  public static void setComponentEnabled(Context context, String packageName, String className, boolean enabled) throws ApplicationException {
    try {
      InteractiveShell shell = ShellPool.acquire(context, ShellType.ROOT);
      boolean dirty = false;
      try {
        FileLister.setComponentEnabled(shell, packageName, className, enabled);
      } catch (ShellException e) {
        Log.w(AppConstants.LOG_TAG, "Failed to set package enabled state: " + packageName + ", new state: " + enabled);
        // Set before the rethrow so the finally block releases the shell as dirty, and a shell
        // whose command failed is not handed back for reuse.
        dirty = true;
        throw ApplicationException.forFailure(e);
      } finally {
        try {
          ShellPool.release(context, shell, dirty);
        } catch (IOException e) {
          // Release failures are only logged, so they never replace the call's own result or
          // exception.
          Log.d(AppConstants.LOG_TAG, "Failed to release shell.", e);
        }
      }
    } catch (IOException e) {
      throw ApplicationException.forFailure(e);
    }
  }
  
  public static void setPackageEnabled(Context context, String packageName, boolean enabled) throws ApplicationException {
    try {
      InteractiveShell shell = ShellPool.acquire(context, ShellType.ROOT);
      boolean dirty = false;
      try {
        FileLister.setPackageEnabled(shell, packageName, enabled);
      } catch (ShellException e) {
        Log.w(AppConstants.LOG_TAG, "Failed to set package enabled state: " + packageName + ", new state: " + enabled);
        dirty = true;
        throw ApplicationException.forFailure(e);
      } finally {
        try {
          ShellPool.release(context, shell, dirty);
        } catch (IOException e) {
          Log.d(AppConstants.LOG_TAG, "Failed to release shell.", e);
        }
      }
    } catch (IOException e) {
      throw ApplicationException.forFailure(e);
    }
  }
}
