/* Stand-in for the X4 integration server's adapter API (the maker's, not to be had). */
package de.lanritro.integration.util.x4documents;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

public final class X4DocumentFactory {

	private X4DocumentFactory() {
	}

	public static X4Document createX4Document(byte[] content, String encoding, String mimeType) {
		return new X4Document(content);
	}

	public static X4Document createX4Document(String content, String encoding, String mimeType) {
		return new X4Document(content.getBytes(Charset.forName(encoding)));
	}

	public static X4Document createX4Document(Document document) {
		return new X4Document(document.asXML().getBytes(StandardCharsets.UTF_8));
	}
}
