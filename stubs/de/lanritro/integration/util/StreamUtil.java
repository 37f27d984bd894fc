/* Stand-in for the X4 integration server's adapter API (the maker's, not to be had). */
package de.lanritro.integration.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public final class StreamUtil {

	private StreamUtil() {
	}

	public static void streamCopy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int i;
		while ((i = in.read(buf)) != -1)
			out.write(buf, 0, i);
	}

	public static byte[] readToArray(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
