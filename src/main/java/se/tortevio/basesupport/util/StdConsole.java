/*
 * Prints info lines to System.out and error lines to System.err, each followed by a line
 * separator.
 */
package se.tortevio.basesupport.util;

/**
 * An InstallConsole on the process's standard output and standard error.
 */
public class StdConsole implements InstallConsole {

	@Override
	public void info(String message) {
		System.out.println(message);
	}

	@Override
	public void error(String message) {
		System.err.println(message);
	}
}
