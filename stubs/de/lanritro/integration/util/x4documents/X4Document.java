/* Stand-in for the X4 integration server's adapter API (the maker's, not to be had). */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class X4Document {

	private final byte[] content;

	X4Document(byte[] content) {
		this.content = content;
	}

	public InputStream getAsInputStream() {
		return new ByteArrayInputStream(content);
	}

	public byte[] getAsByteArray() {
		return content;
	}
}
