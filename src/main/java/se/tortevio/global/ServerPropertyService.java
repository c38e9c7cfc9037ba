/*
 * Public side of the server properties, limited to reloading them.
 */
package se.tortevio.global;

public interface ServerPropertyService {

	void reload();
}
