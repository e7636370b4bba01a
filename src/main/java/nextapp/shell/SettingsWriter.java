/*
 * Writes one setting with the settings command in a pooled root shell, each argument quoted so it
 * stays a single word.
 */
package nextapp.shell;

import android.content.Context;

import java.io.IOException;

public final class SettingsWriter {

  public static void putSetting(Context context, String scope, String property, String value) throws IOException {
    InteractiveShell shell = ShellPool.acquire(context, ShellType.ROOT);
    boolean clean = false;
    try {
      String command = "settings put " + ShellUtils.quote(scope) + " " + ShellUtils.quote(property) + " " + ShellUtils.quote(value);
      shell.execToString(command);
      // Any exception skips this, so the shell is released as dirty and closed.
      clean = true;
    } finally {
      ShellPool.release(context, shell, !clean);
    }
  }
}
