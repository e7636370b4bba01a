/*
 * Runs one long-lived shell process and executes commands in it one at a time. exec writes each
 * command to the shell's stdin with its output and errors redirected into two new named pipes. It
 * then opens the output pipe with a timeout while another thread collects the error pipe. Closing
 * the returned stream joins that thread, hands the error text to a StderrProcessor and deletes
 * both pipes. The outputOpen flag allows only one command's output open at once, and close2 shuts
 * stdin and waits for the process to end.
 */
package nextapp.shell;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.util.ValueHolder;

/**
 * This class spawns and manages a shell process.  Each command shares
 * the same shell, but must route its standard error and standard output
 * streams through a pair of named pipes.
 */
public class InteractiveShell {
    /**
     * Each new instance takes the next value as its sequenceId.
     */
    private static volatile long nextId = 0;
    
    /**
     * Thrown when the process cannot start or when a command's output pipe isn't opened in time;
     * FileLister maps it to INTERACTIVE_SHELL_ERROR.
     */
    public static class ShellException 
    extends IOException {
        private ShellException() {
            super("Interactive Shell Error");
        }
    }
    
    public static interface StderrProcessor {
        void process(String errorLine)
        throws IOException;
    }
    
    /** A standard error processor which throws an exception when any error output occurs. */
    public static final StderrProcessor throwingProcessor = new StderrProcessor() {
        // The throw happens when the command's stream is closed, since error output is only
        // reported at that point.
        public void process(String errorLine) throws IOException {
            throw new IOException(errorLine);
        }
    };
    
    private final AppPreferences settings;
    private final Context context;
    private final Process process;
    private final long sequenceId;
    private BufferedWriter stdin;
    private BufferedReader stdout;
    /**
     * Set when a command's output pipe opens and cleared in that stream's close; ensureOpen
     * refuses new commands while it is set.
     */
    private boolean outputOpen = false;
    
    public final ShellType spec;
    
    public InteractiveShell(Context context, ShellType spec)
    throws IOException {
        super();
        AppConstants.ensureInitialized();
        this.settings = AppPreferences.from(context);
        this.spec = spec;
        this.context = context;
        this.sequenceId = nextId++;
        
        ProcessBuilder processBuilder = new ProcessBuilder(spec.command);
        // The process's own error output joins its stdout; each command's output and errors travel
        // through the named pipes instead.
        processBuilder.redirectErrorStream(true);
        try {
            // A start failure becomes this class's ShellException, and the original cause is
            // dropped.
            this.process = processBuilder.start();
        } catch (IOException ioe) {
            throw new ShellException();
        }
        
        OutputStream stdinStream = this.process.getOutputStream();
        if (stdinStream ==  null) {
            throw new IOException("InteractiveShell failed to open stdin.");
        }
        
        InputStream stdoutStream = this.process.getInputStream();
        if (stdoutStream == null) {
            // stdin is closed before the exception leaves the constructor.
            try {
                throw new IOException("InteractiveShell failed to open stdout.");
            } finally {
                try {
                    stdinStream.close();
                } catch (IOException ioe) {
                    Log.w(AppConstants.LOG_TAG, "Failed closing stdin during cleanup from previous IO error.", ioe);
                }
            }
        }
        
        this.stdin = new BufferedWriter(new OutputStreamWriter(stdinStream));
        this.stdout = new BufferedReader(new InputStreamReader(stdoutStream));
    }

    
    /*
     * Opens the standard output pipe on a separate thread, giving up after the timeout,
     * since opening a named pipe blocks until its other end is opened.
     */
    private static InputStream openStdoutWithTimeout(final File stdoutPipe, long maxWaitTime)
    throws IOException {
        // Polls every millisecond for the opener thread's result. Once maxWaitTime ms pass without
        // a stream, that thread is interrupted and ShellException is thrown. If the caller is
        // interrupted, polling stops, and a stored open error is rethrown, or ShellException if
        // there is no stream.
        long startTime = System.currentTimeMillis();
        final ValueHolder<IOException> errorHolder = new ValueHolder<IOException>();
        final ValueHolder<InputStream> streamHolder = new ValueHolder<InputStream>();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    InputStream in = new FileInputStream(stdoutPipe);
                    streamHolder.setValue(in);
                } catch (FileNotFoundException fnfe) {
                    errorHolder.setValue(fnfe);
                }
            }
        };
        Thread thread = new Thread(r);
        thread.start();
        
        while (streamHolder.getValue() == null) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ie) {
                break;
            }
            
            if (System.currentTimeMillis() - startTime > maxWaitTime) {
                thread.interrupt();
                throw new ShellException();
            }
        }
        
        IOException ioe = errorHolder.getValue();
        if (ioe != null) {
            throw ioe;
        }
        
        InputStream in = streamHolder.getValue();
        if (in == null) {
            throw new ShellException();
        }
        
        return in;
    }

    /*
     * Reads the standard error pipe into the buffer.  This runs on its own thread,
     * in parallel to normal program execution.
     */
    private void readStderr(File file, StringBuffer sb) {
        // Each line is preceded by '\n', so non-empty output starts with a newline that
        // reportLine's trim removes. Read errors are only logged, leaving whatever was already
        // collected.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file), 1024);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append('\n');
                sb.append(line);
            }
        } catch (IOException ioe) {
            Log.w(AppConstants.LOG_TAG, "Error encountered reading STDERR.", ioe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.w(AppConstants.LOG_TAG, "Error encountered reading STDERR.", ioe);
                }
            }
        }
    }

    private void reportLine(StderrProcessor processor, String line)
    throws IOException {
        // The whole collected error text goes to the processor in one call, and only when it holds
        // non-whitespace, so empty stderr never reaches it.
        if (line.trim().length() > 0) {
            processor.process(line);
        }
    }
    
    private void ensureOpen()
    throws IOException {
        // stdin is null only after close2.
        if (stdin == null) {
            throw new IOException("InteractiveShell closed.");
        }
        
        if (outputOpen) {
            throw new IOException("STDOUT InputStream from previous command execution was not closed prior to current command execution attempt.");
        }
    }
    
    public InputStream exec(String command)
    throws IOException {
        return exec(command, throwingProcessor);
    }
    
    /**
     * The command is written before the pipes are opened here, because opening a FIFO blocks until
     * its other end opens. The shell opens both pipes for writing as it applies the redirections,
     * so the stderr reader and the stdout open have to run at the same time. The caller must close
     * the returned stream before the next exec.
     */
    public InputStream exec(String command, final StderrProcessor processor)
    throws IOException {
        if (processor == null) {
            throw new IllegalArgumentException("STDERR processor may not be null.");
        }
        
        ensureOpen();

        final File stdoutPipe = NamedPipes.createPipe(context);
        final File stderrPipe = NamedPipes.createPipe(context);
        
        // "ls /x" becomes "ls /x>Q1 2>Q2" plus a newline, where Q1 and Q2 are the quoted paths of
        // the two pipes.
        StringBuilder commandBuilder = new StringBuilder(command);
        commandBuilder.append('>');
        commandBuilder.append(ShellUtils.quote(stdoutPipe.getAbsolutePath()));
        commandBuilder.append(" 2>").append(ShellUtils.quote(stderrPipe.getAbsolutePath()));
        commandBuilder.append('\n');
        
        try {
            this.stdin.write(commandBuilder.toString());
            this.stdin.flush();
        } catch (IOException ioe) {
            // A failed write shows up when the output pipe cannot be opened.
        }
        
        final StringBuffer stderrBuffer = new StringBuffer();
        Thread t = new Thread(new Runnable() {
            public void run() {
                InteractiveShell.this.readStderr(stderrPipe, stderrBuffer);
            }
        });
        t.start();
        
        try {
            // Waits at most five seconds for the shell to open the output pipe.
            InputStream stdInputStream = openStdoutWithTimeout(stdoutPipe, 5000L);
            outputOpen = true;
            
            return new FilterInputStream(stdInputStream){
                /**
                 * Close this stream.  Cleanup waits for the standard error thread to finish,
                 * reports any error output and deletes both pipes.
                 */
                public void close()
                throws IOException {
                    try {
                        super.close();
        
                        try {
                            // Joining first ensures the buffer holds all error output. An
                            // exception from the processor propagates out of close, but the
                            // finally still deletes both pipes.
                            t.join();
                        } catch (InterruptedException ie) {
                            // Ignore: We'll just continue
                        }
                        
                        outputOpen = false;
                        reportLine(processor, stderrBuffer.toString());
                    } finally {
                        NamedPipes.deletePipe(stdoutPipe);
                        NamedPipes.deletePipe(stderrPipe);
                    }
                }
            };
        
        } catch (Throwable t2) {
            // If the output pipe can't be opened, both pipes are removed and the error is
            // rethrown.
            NamedPipes.deletePipe(stdoutPipe);
            NamedPipes.deletePipe(stderrPipe);

            throw t2;
        }
    }
    
    public void close2()
    throws IOException {
            // Closing stdin ends the shell's input, and ensureOpen then rejects every later
            // command.
            if (this.stdin != null) {
                this.stdin.close();
                this.stdin = null;
            }
            
            if (this.stdout != null) {
                this.stdout.close();
                this.stdout = null;
            }
            
            final Thread current = Thread.currentThread();
            // A watchdog destroys the process after 3000 ms and interrupts the waiting caller; if
            // the process exits first, the watchdog is interrupted before it acts.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(3000L);
                        process.destroy();
                        current.interrupt();
                    } catch (InterruptedException ie) {}
                }
            });
            t.start();
            try {
                this.process.waitFor();
                t.interrupt();
            } catch (InterruptedException ie) {
                Log.d(AppConstants.LOG_TAG, "Process timeout exceeded: destroying.");
            }
    }
    
    public BufferedReader execReader(String command)
    throws IOException {
        return execReader(command, throwingProcessor);
    }
    
    /**
     * Convenience method: results are both buffered and decoded.
     * @param command The command to execute
     * @return the standard output of the executed command.
     */
    public BufferedReader execReader(String command, StderrProcessor processor)
    throws IOException {
        InputStream in = exec(command, processor);
        // Decoded with the platform default charset.
        return new BufferedReader(new InputStreamReader(in));
    }
    
    public String getShellPath() throws nextapp.shell.ShellException {
        // A non-null value from settings.getNullValue() comes first; otherwise
        // ShellUtils.getBusyboxPath supplies the prefix that FileLister puts before ls and du.
        String result = settings.getNullValue();
        if (result == null) {
            result = ShellUtils.getBusyboxPath(context);
        }
        
        return result;
    }
    
    public String execToString(String command)
    throws IOException {
        return execToString(command, throwingProcessor);
    }
    
    /**
     * Convenience method: takes the lines from the input of an executed
     * command and joins them with the '\n' character, returning a String.
     */
    public String execToString(String command, StderrProcessor processor)
    throws IOException {
        // Lines are joined with no trailing '\n', and empty output gives "". Closing in finally
        // runs the stderr reporting, so with throwingProcessor any error output throws here.
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = execReader(command, processor);
        boolean firstLine = true;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                } else {
                    buffer.append('\n');
                }
                
                buffer.append(line);
            }
        } finally {
            reader.close();
        }
        
        return buffer.toString();
    }
}
