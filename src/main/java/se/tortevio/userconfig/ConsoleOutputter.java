/*
 * Writes all output to the process console: titles, messages and the completion banner go to
 * standard output, while error messages, including those sent through error, go to standard error.
 */
package se.tortevio.userconfig;

public class ConsoleOutputter implements Outputter
{
	
	public void setTitle(String title) {
		System.out.println(title);
	}

	public void signalCompletion(boolean isNormalCompletion) {
		if (isNormalCompletion) {
			System.out.println("THE EXECUTION HAS FINISHED SUCCESSFULLY");
		} else {
			System.out.println("THE EXECUTION HAS FAILED!");
		}
	}

	public void outputMessage(String message) {
		System.out.println(message);
	}

	public void outputErrorMessage(String message) {
		System.err.println(message);
	}

	public void info(String message) {
		this.outputMessage(message);
	}

	@Override
	public void error(String message) {
		this.outputErrorMessage(message);
	}
}
