/* Stand-in for the X4 integration server's adapter API (the maker's, not to be had). */
package de.lanritro.x4.server.project;

public class ProjectExplorer {
}
