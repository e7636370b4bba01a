/*
 * Opens a file as a text reader. It reads the file directly, or, when root is requested, it
 * streams cat output from a pooled root shell.
 */
package nextapp.shell;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileOpener {
	
	public static BufferedReader openText(final Context context, final File file, boolean root) throws IOException {
		if (root) {
			final InteractiveShell rootShell = ShellPool.acquire(context, ShellType.ROOT);
			InputStreamReader insr;
			try {
				String command = "cat " + ShellUtils.quote(file.getAbsolutePath());
				InputStream in = rootShell.exec(command);
				insr = new InputStreamReader(in);
				// Closing this reader returns the root shell to the pool, so callers must close it
				// or the shell stays checked out.
				return new BufferedReader(insr) {

					@Override
					public void close() throws IOException {
						super.close();
						ShellPool.release(context, rootShell, false);
					}
					
				};
			} catch (IOException e) {
				// If exec fails, the shell goes back to the pool marked as failed before the
				// exception is rethrown.
				ShellPool.release(context, rootShell, true);
				throw e;
			}
		} else {
			FileReader fr = new FileReader(file);
			return new BufferedReader(fr, 132);
		}

	}
	
	
}
