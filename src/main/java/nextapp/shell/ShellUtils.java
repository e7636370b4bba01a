/*
 * Shell helpers that locate an installed busybox binary once per process and quote strings for use
 * as shell arguments.
 */
package nextapp.shell;

import android.content.Context;
import android.util.Log;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import nextapp.sp.AppConstants;

public final class ShellUtils {

  private static String busyboxPath;
  
  public static String getBusyboxPath(Context context) throws ShellException {
    synchronized (ShellUtils.class) {
      // Cached after the first success; a failed install leaves it null, so the next call retries.
      if (busyboxPath == null) {
        try {
          busyboxPath = ExecutableInstaller.installForArch(context, "busybox").getAbsolutePath();
        } catch (ExecutableInstaller.ExecutableException e) {
          Log.e(AppConstants.LOG_TAG, "Error installing busybox inside FX /data directory.", e);
          throw new ShellException(ShellException.ErrorType.INTERNAL_ERROR, e);
        }
      }
      return busyboxPath;
    }
  }
  

  /**
   * Wraps the text in double quotes, escaping characters the shell treats specially inside them.
   */
  public static String quote(String source) {
    StringBuilder out = new StringBuilder("\"");
    CharacterIterator sci = new StringCharacterIterator(source);
    for (char c = sci.first(); c != CharacterIterator.DONE; c = sci.next()) {
      // Escapes only the characters still special inside double quotes, so the input a"b$c yields
      // "a\"b\$c".
      switch (c) {
        case '"':
        case '$':
        case '\\':
        case '`':
          out.append('\\');
      }
      out.append(c);
    }
    out.append('"');
    return out.toString();
  }
}
