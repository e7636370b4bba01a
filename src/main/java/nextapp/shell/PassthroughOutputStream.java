package nextapp.shell;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that passes array writes directly to the underlying stream.
 *
 */
public class PassthroughOutputStream extends FilterOutputStream {

	/**
	 * FilterOutputStream writes arrays one byte at a time by default. Both array writes here
	 * forward the whole range in one call.
	 */
	public PassthroughOutputStream(OutputStream out) {
		super(out);
	}

	public void write(byte[] buffer) throws IOException {
		out.write(buffer);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
	}
}
