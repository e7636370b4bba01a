/*
 * Creates and deletes FIFO files in the app's private "Pipe" directory; InteractiveShell uses them
 * to carry each command's output and errors.
 */
package nextapp.shell;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import nextapp.sp.AppConstants;

public final class NamedPipes {
    private static volatile long pipeCounter = 0L;
    
    
    public static File createPipe(Context context) throws IOException {
        File dir = context.getDir("Pipe", 0);
        dir.mkdirs();
        
        // The time plus a counter keeps names distinct for pipes made in the same millisecond.
        long pipeNumber = ++pipeCounter;
        File file = new File(dir, "Pipe_" + System.currentTimeMillis() + "_" + pipeNumber);
        
        NativeFileAccess nfa = new NativeFileAccess();
        nfa.makeFifo(context, file.getAbsolutePath());
        
        return file;
    }
    
    public static void deletePipe(File file) {
        if (!file.delete()) {
            Log.w(AppConstants.LOG_TAG, "Unable to delete named pipe: " + file.getAbsolutePath());
        }
    }
}
