package se.tortevio.report;

import java.util.List;
import java.util.Locale;

/**
 * Report operations available to all callers. Names returned by the generate methods are file
 * names inside the report folder.
 */
public interface ReportSubsystem {

	/**
	 * This method is used to provide list of all available report names
	 * 
	 * @return list of all available report names
	 */
	public List<String> getReportNames();

	/**
	 * Generate a new Report for the specified reportname and default Locale
	 * 
	 * @param name
	 *            name of the report
	 * @return The filename for the report
	 * @throws ReportException
	 */
	public String generateReportUsingDefaultLocale(String name) throws ReportException;

	/**
	 * 
	 * @param reportName
	 * @param userLocale
	 * @return The filename for the report
	 * @throws ReportException 
	 */
	public String generateNewReport(String reportName, Locale userLocale) throws ReportException;

}
