/* Stand-in for the X4 integration server's adapter API (the maker's, not to be had). */
package de.lanritro.integration.logging;

import org.slf4j.LoggerFactory;

public final class LogHelper {

	private LogHelper() {
	}

	public static void generalError(Throwable throwable) {
		LoggerFactory.getLogger(LogHelper.class).error(throwable.getMessage(), throwable);
	}
}
