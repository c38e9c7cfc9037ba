/*
 * Discards all messages and titles, logging only its own creation; on completion it passes control
 * straight to the launcher's cleanUp, whatever the outcome.
 */
package se.tortevio.userconfig;

public class NoOutputter implements Outputter {
	Launcher launcher;
	
	public NoOutputter(Launcher launcher) {
		this.launcher = launcher;
		Log.log("NoOutputter object created!");
	}

	public void setTitle(String title) {
	}

	public void signalCompletion(boolean isNormalCompletion) {
		launcher.cleanUp(true);
	}

	public void outputMessage(String message) {
	}

	public void outputErrorMessage(String message) {
	}

	public void info(String message)
	{
	}

	@Override
	public void error(String message)
	{
	}
}
