package se.tortevio.pricerlabel.exception;

import se.tortevio.basesupport.DoNotReportFurtherErrors;

public class ESLFailStateException extends Exception implements DoNotReportFurtherErrors {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays false unless the two-argument boolean constructor sets it, so only that constructor
	 * can suppress further error reports.
	 */
	private boolean doNotReportFurtherErrors = false;

	public ESLFailStateException(String message) {
		super(message);
	}
	
	public ESLFailStateException(String message, boolean doNotReportFurtherErrors) {
		super(message);
		this.doNotReportFurtherErrors = doNotReportFurtherErrors;
	}

	public ESLFailStateException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * If pricer label frame transmission requests result in multiple failed responses (i.e. vacant display page) we will only log the first
	 * error to avoid flooding log files.
	 */
	@Override
	public boolean doNotReportFurtherErrors() {
		return doNotReportFurtherErrors;
	}
}
