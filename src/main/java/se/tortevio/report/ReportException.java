/*
 * Checked exception for report failures, carrying only a message.
 */
package se.tortevio.report;

public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(String szMessage) {
		super(szMessage);
	}

}
