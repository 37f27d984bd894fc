/* Stand-in for the X4 integration server's adapter API (the maker's, not to be had). */
package de.lanritro.integration.adapter.core;

public class Status {

	private boolean ok = true;

	public void setOk() {
		ok = true;
	}

	public void setError() {
		ok = false;
	}

	public boolean isOk() {
		return ok;
	}
}
