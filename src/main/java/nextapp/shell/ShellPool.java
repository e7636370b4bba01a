/*
 * Keeps reusable InteractiveShell instances in two static pools, one for ROOT and one for any
 * other type, so repeated commands need not start a new shell each time. acquire and release pick
 * the pool from the shell type. Each Pool moves a shell from available to active on obtain, and
 * back on release, or closes it when it is released dirty. Every release then closes available
 * shells idle for more than one second, so reuse pays off only for bursts of commands. All pool
 * state is guarded by the Pool's own lock.
 */
package nextapp.shell;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nextapp.sp.AppConstants;

/**
 * A pool for InteractiveShell instances.
 * 
 */
public final class ShellPool {

  /**
   * Acquires a shell of the given spec from the pool.
   * 
   * @param context The active context.
   * @param spec The type of shell.
   * @return The shell.
   */
  public static InteractiveShell acquire(Context context, ShellType spec) throws IOException {
    Pool pool = null;
    if (spec == ShellType.ROOT) {
      pool = rootPool;
    } else {
      pool = userPool;
    }
    return pool.obtain(context);
  }

  /**
   * Releases the shell back to the pool.
   * 
   * @param context The active context.
   * @param shell The shell.
   * @param dirty If <code>true</code>, the shell
   * will be expired rather than reused.  
   * @throws IOException if a shell cannot be closed.
   */
  public static void release(Context context, InteractiveShell shell, boolean dirty) throws IOException {
    ShellType spec = shell.spec;
    Pool pool = null;
    if (spec == ShellType.ROOT) {
      pool = rootPool;
    } else {
      pool = userPool;
    }
    pool.release(context, shell, dirty);
  }

  private static final Pool userPool = new Pool(ShellType.USER);
  private static final Pool rootPool = new Pool(ShellType.ROOT);
  
  private static class PooledShell {
    private final InteractiveShell shell;
    
    /**
     * Time from SystemClock.elapsedRealtime(), set on obtain and on release; expireIdle compares
     * it with a cutoff to decide when an idle shell is closed.
     */
    private long lastUsed;
    
    private PooledShell(Context context, ShellType spec) throws IOException {
      shell = new InteractiveShell(context, spec);
    }
  }
  
  private static class Pool {
    private final List<PooledShell> available = new ArrayList<PooledShell>();
    private final List<PooledShell> active = new ArrayList<PooledShell>();
    private final ShellType spec;
    
    private Pool(ShellType spec) {
      this.spec = spec;
    }
    
    private InteractiveShell obtain(Context context) throws IOException {
      synchronized (this) {
        AppConstants.checkState();
        if (available.size() > 0) {
          // Takes from the end of the list, so the most recently returned shell, the one with the
          // newest lastUsed, is reused first.
          PooledShell pooledShell = available.remove(available.size() - 1);
          active.add(pooledShell);
          pooledShell.lastUsed= SystemClock.elapsedRealtime();
          return pooledShell.shell;
        }
        // With no idle shell a new one is started; if that throws, nothing is added to active.
        PooledShell pooledShell = new PooledShell(context, spec);
        active.add(pooledShell);
        pooledShell.lastUsed = SystemClock.elapsedRealtime();
        return pooledShell.shell;
      }
    }
    
    private void release(Context context, InteractiveShell shell, boolean dirty) throws IOException {
      synchronized (this) {
        PooledShell pooledShell = null;
        for (PooledShell ps: active) {
          if (ps.shell.equals(shell)) {
            pooledShell = ps;
            break;
          }
        }
        // A shell not found in active is closed and reported as an IOException rather than
        // entering the pool.
        if (pooledShell == null) {
          try {
            shell.close2();
          } finally {
            for (PooledShell ps: active) {
              if (ps.shell.equals(shell)) {
                pooledShell = ps;
              }
            }
            if (pooledShell != null) {
              available.remove(pooledShell);
            }
          }
          throw new IOException("Internal error: Attempt to release shell that was not registered as active.");
        }
        active.remove(pooledShell);
        if (dirty) {
          shell.close2();
        } else {
          available.add(pooledShell);
          pooledShell.lastUsed = SystemClock.elapsedRealtime();
        }
        // Runs on every release, so idle shells are reaped only when some shell is returned.
        expireIdle(context);
      }
    }
    
    private void expireIdle(Context context) throws IOException {
      synchronized (this) {
        // Example: a shell released at 10000 ms is still kept at 10900 ms, but a release at 11200
        // ms closes it, since the cutoff is then 10200.
        long cutoff = SystemClock.elapsedRealtime() - 1000;
        for (Iterator<PooledShell> it = available.iterator(); it.hasNext(); ) {
          PooledShell ps = it.next();
          if (ps.lastUsed < cutoff) {
            ps.shell.close2();
            it.remove();
          } 
        }
      }
    }
    
    @Override
    public String toString() {
      return "Available:" + available.size() + ", Active:" + active.size();
    }
  }
  
}
