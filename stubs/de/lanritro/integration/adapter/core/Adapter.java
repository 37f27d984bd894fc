/* Stand-in for the X4 integration server's adapter API (the maker's, not to be had). */
package de.lanritro.integration.adapter.core;

import de.lanritro.x4.server.project.ProjectExplorer;

public interface Adapter {

	Object getConfigurationBean();

	void init(Status status, long actionId, ProjectExplorer projectExplorer) throws AdapterException;

	void cleanup() throws AdapterException;
}
