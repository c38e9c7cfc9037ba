/*
 * Sink for a run's status title, completion signal, and normal or error messages.
 */
package se.tortevio.userconfig;

import se.tortevio.basesupport.util.InstallConsole;

public interface Outputter  extends InstallConsole{
	void setTitle(String title);

	void signalCompletion(boolean isNormalCompletion);

	void outputMessage(String message);

	void outputErrorMessage(String message);
}
