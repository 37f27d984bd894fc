/* Stand-in for the X4 integration server's adapter API (the maker's, not to be had). */
package de.lanritro.integration.adapter.core;

public class AdapterExecutionException extends RuntimeException {

	public AdapterExecutionException(String message) {
		super(message);
	}
}
