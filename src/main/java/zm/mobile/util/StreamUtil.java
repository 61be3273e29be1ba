/*
 * Copies one stream into another, and closes streams while logging, not throwing, any close
 * failure.
 */
package zm.mobile.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

	/**
	 * Copies until read returns -1 and leaves both streams open, so the caller still owns and
	 * closes them.
	 */
	public static void bufferedInToOutStream(InputStream in, OutputStream out) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(in);
		BufferedOutputStream bout = new BufferedOutputStream(out);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = bin.read(buffer)) != -1) {
			bout.write(buffer, 0, n);
		}
		// Without this flush the last bytes, up to 8192, would stay in bout's buffer.
		bout.flush();
	}

	/**
	 * Closes both streams quietly; either may be null.
	 */
	public static void release(InputStream in, OutputStream out) {
		close(in);
		close(out);
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Logger.e("StreamUtil", e);
			}
		}
	}
}
