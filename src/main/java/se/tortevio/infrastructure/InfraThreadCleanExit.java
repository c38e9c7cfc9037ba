/*
 * A Thread base class holding a volatile running flag that shutdown sets to false.
 */
package se.tortevio.infrastructure;

public abstract class InfraThreadCleanExit extends Thread {
	protected volatile boolean running = true;

	public void shutdown() {
		running = false;
	}
}
