package se.tortevio.report;

import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Adds operations that work on filled JasperPrint objects or on generated files by name. The
 * generate overload also adds the filled report to the given list, so one call can export and
 * later print or mail the same result.
 */
public interface ReportSubsystemInternal extends ReportSubsystem {

	/**
	 * This method is used to print a report on the specified printer
	 * 
	 * @param jasperPrint
	 *            The Jasper Report to print
	 * @param printerName
	 *            Name of the printer to use
	 * @throws JRException 
	 */
	public void printReport(JasperPrint jasperPrint, String printerName) throws JRException;

	/**
	 * This method is used to send an E- mail with the report as attachment
	 * 
	 * @param recipient
	 *            The report will be sent to this recipient
	 * @param fileName
	 *            The file to send
	 */
	public void sendEmail(String recipient, String fileName);
	
	/**
	 * Store the generated report, given a path to store it in. filename is either as the standard report or a
	 * modified filename to avoid overwriting.
	 * 
	 * @param reportName
	 *            Name of the report to save
	 * @param saveReportPathAndFilename
	 *            The path where to save the report
	 */
	public void saveReport(String reportName, String saveReportPathAndFilename);
	
	/**
	 * 
	 * @param reportName
	 * @param userLocale
	 * @param vecJasperPrint
	 *            The filled report is added to this list
	 * @return The filename for the report
	 * @throws ReportException 
	 */
	public String generateNewReport(String reportName, Locale userLocale, List<JasperPrint> vecJasperPrint) throws ReportException;
}
