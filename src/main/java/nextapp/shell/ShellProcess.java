/*
 * Runs a single command by starting sh or su through ProcessBuilder and writing the command plus a
 * newline to the shell's stdin, then exposes the shell's stdout as a stream. Unless stderr is
 * merged into stdout, a background thread collects stderr into a buffer. Closing the stdin or
 * stdout wrapper passes that text to the error listener or logs it. Calls go setErrorListener,
 * start, read getStdout, then close, which closes the streams and waits for the process to exit;
 * openStream and runAndRead do this sequence for callers.
 */
package nextapp.shell;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import nextapp.sp.AppConstants;

public class ShellProcess {

  /**
   * Turns any stderr text into an IOException carrying that text, thrown from whichever close
   * reports it.
   */
  public static final ShellProcess.StderrListener throwingListener = new ShellProcess.StderrListener() {
    @Override
    public void onStderr(String value) throws IOException {
      throw new IOException(value);
    }
  };

  
  public static InputStream openStream(ShellType type, String cmd, ShellProcess.StderrListener stderrListener) throws IOException {
    final ShellProcess process = new ShellProcess(type, cmd, 0);
    process.setErrorListener(stderrListener);
    process.start();
    // Closing the returned stream also closes the process, which waits for the shell to exit.
    return new FilterInputStream(process.getStdout()) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        } finally {
          process.close();
        }
      }
    };
  }

  public static CharSequence runAndRead(ShellType type, String cmd) throws IOException {
    // Uses throwingListener, so stderr output found when the reader closes in the finally block
    // raises an IOException that replaces the returned text.
    InputStream in = openStream(type, cmd, throwingListener);
    BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1024);
    try {
      boolean first = true;
      StringBuilder out = new StringBuilder();
      for (;;) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        // Lines are joined with '\n' and no trailing newline, so output "a\nb\n" yields "a\nb".
        if (!first) {
          out.append('\n');
        } else {
          first = false;
        }
        out.append(line);
      }
      return out;
    } finally {
      reader.close();
    }
  }

  /**
   * Option bits for the constructor, which can be combined: 3 sets both, merging stderr into
   * stdout and leaving stdin open after the command.
   */
  public static final int REDIRECT_STDERR = 0x00000001;
  public static final int KEEP_STDIN = 0x00000002;
  
  private InputStream stdout;
  private OutputStream stdin;
  private BufferedReader stderr;
  private final ProcessBuilder processBuilder;
  /**
   * StringBuffer because the stderr thread appends to it while the caller's thread reads it in
   * reportStderr.
   */
  private final StringBuffer stderrBuffer = new StringBuffer();
  private final boolean mergeErrors;
  private final boolean keepStdin;
  /**
   * A Thread can start only once, so each ShellProcess supports a single call to start.
   */
  private final Thread stderrReader = new Thread() {
    @Override
    public void run() {
      boolean first = true;
      try {
        for (;;) {
          String line = stderr.readLine();
          if (line == null) {
            break;
          }
          if (!first) {
            stderrBuffer.append('\n');
          } else {
            first = false;
          }
          stderrBuffer.append(line);
        }
      } catch (IOException e) {
        System.err.println("Error reading from stderr.");
        e.printStackTrace();
      } finally {
        try {
          stderr.close();
        } catch (IOException e) {
          System.err.println("Unable to close stderr.");
          e.printStackTrace();
        }
        stderr = null;
      }
    }
  };
  
  private final String command;
  private Process process;
  private ShellProcess.StderrListener errorListener;
  
  private ShellProcess(ShellType type, String cmd, int options) {
    this.command = cmd;
    this.mergeErrors = (options & REDIRECT_STDERR) != 0;
    this.keepStdin = (options & KEEP_STDIN) != 0;
    processBuilder = new ProcessBuilder(type.command);
    processBuilder.redirectErrorStream(mergeErrors);
  }
  
  private void reportStderr() throws IOException {
    // Empty stderr reports nothing; with no listener, output is only logged.
    if (stderrBuffer.length() > 0) {
      if (errorListener == null) {
        Log.w(AppConstants.LOG_TAG, "ShellExec stderr output:\n" + stderrBuffer);
      } else {
        errorListener.onStderr(stderrBuffer.toString());
      }
    }
  }
  
  private class ShellInputStream
  extends FilterInputStream {

    private boolean closed = false;
    
    private ShellInputStream(InputStream source) {
      super(source);
    }
    
    @Override
    public void close() throws IOException {
      // The guard makes close idempotent, so stderr is reported at most once per wrapper even when
      // both openStream's wrapper and close() close it.
      if (closed) {
        return;
      }
      closed = true;
      
      super.close();
      reportStderr();
    }
  }

  private class ShellOutputStream
  extends PassthroughOutputStream {
  
    private boolean closed = false;
  
    private ShellOutputStream(OutputStream delegate) {
      super(delegate);
    }
  
    @Override
    public void close() throws IOException {
      if (closed) {
        return;
      }
      closed = true;
  
      super.close();
      reportStderr();
    }
  }

  public InputStream getStdout() {
    return stdout;
  }
  
  public void setErrorListener(ShellProcess.StderrListener listener) {
    errorListener = listener;
  }
  
  public void start() throws IOException {
    
    process = processBuilder.start();

    stdin = new ShellOutputStream(process.getOutputStream());
    stdout = new ShellInputStream(process.getInputStream());
    
    // With REDIRECT_STDERR the error text arrives on stdout, so no reader thread is started.
    if (!mergeErrors) {
      stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()), 1024);
      stderrReader.start();
    }
    
    stdin.write((command + "\n").getBytes());
    stdin.flush();
    // Closing stdin sends end of input, so the shell exits after this one command.
    if (!keepStdin) {
      stdin.close();
      stdin = null;
    }
  }

  public void close() throws IOException {
    IOException ex = null;
    try {
      if (stdin != null) {
        stdin.close();
        stdin = null;
      }
    } catch (IOException e) {
      ex = e;
      Log.w(AppConstants.LOG_TAG, "Error closing stdin.", ex);
    }
    try {
      if (stdout != null) {
        stdout.close();
        stdout = null;
      }
    } catch (IOException e) {
      ex = e;
      Log.w(AppConstants.LOG_TAG, "Error closing stdout.", ex);
    }
    // Only the last close failure is thrown, and throwing it skips waiting for the process.
    if (ex != null) {
      throw ex;
    }
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      throw new IOException("Interrupted.");
    }
  }

  public interface StderrListener {
    void onStderr(String text) throws IOException;
  }

}
