/*
 * Two methods that any output target implements, one for each kind of line.
 */
package se.tortevio.basesupport.util;

/**
 * Where the output of an installation step or a shell command goes: plain lines and error lines.
 */
public interface InstallConsole {

	void info(String message);

	void error(String message);
}
