/*
 * Creates named pipes through a native library when it loaded at class initialisation. Otherwise
 * it runs busybox mkfifo in a user shell.
 */
package nextapp.shell;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import nextapp.sp.AppConstants;

public class NativeFileAccess {
	
	/**
	 * Fixed once when the class loads; a missing library only logs a warning.
	 */
	public static final boolean available;
	
	static {
		boolean loaded = false;
		try {
			System.loadLibrary("native-file-access");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			Log.w(AppConstants.LOG_TAG, "Unable to load native library for native file access: using Java File I/O.", e);
		}
		available = loaded;
	}
	
    private native int nativeMkfifo(String path);
    
    public void makeFifo(Context context, String path) throws IOException {
    	if (available) {
    		nativeMkfifo(path);
    	} else {
    		String quotedPath = ShellUtils.quote(path);
    		try {
				String busybox = ShellUtils.getBusyboxPath(context);
				ShellProcess.runAndRead(ShellType.USER, busybox + " mkfifo " + quotedPath);
			} catch (ShellException e) {
				// Shell failures surface as an IOException carrying only the original exception's
				// text.
				throw new IOException(e.toString());
			}
    	}
    }

}
