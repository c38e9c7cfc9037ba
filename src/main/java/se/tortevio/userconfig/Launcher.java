package se.tortevio.userconfig;

/**
 * The program that shows the outputters. It is told when the window may close.
 */
public interface Launcher {

	/**
	 * Ends the run; exit tells whether the JVM is to exit too.
	 */
	void cleanUp(boolean exit);
}
