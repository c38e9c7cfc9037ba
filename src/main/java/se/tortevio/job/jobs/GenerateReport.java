/*
 * Scheduled job that builds a named report and then, depending on which optional parameters are
 * set, prints it, emails it and saves it to a path. getExtraParameters offers report names and
 * printer names from the services as choices, with email and path as free values. executeJob reads
 * the same keys back. A printing failure marks the run FAILED but still lets email and save go
 * ahead, while a failure anywhere else ends the run as FAILED at once.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.SchedulableJob;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.report.ReportSubsystemInternal;

@Component(value = "GenerateReport")
public class GenerateReport extends SchedulableJob {

	private static final Logger log = LogManager.getLogger(GenerateReport.class);
	
	/**
	 * These keys are shared between getExtraParameters, which offers them, and executeJob, which
	 * reads the chosen values back.
	 */
	public static final String PARAMETER_KEY_REPORT_TYPE = "REPORT_TYPE";
	public static final String PARAMETER_KEY_PRINTER = "PRINTER";
	public static final String PARAMETER_KEY_EMAIL = "EMAIL";
	public static final String PARAMETER_KEY_PATH = "PATH";
	
	@Autowired
	private PrinterConfigurationServiceInternal printerConfigurationService;

	@Autowired
	private ReportSubsystemInternal reportSubsystem;

	public GenerateReport() {
		super();
	}
	
	@Override
	public boolean hasDuration() {
		return false;
	}
	
	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		List<String> printers = printerConfigurationService.getPrinterNames();
		List<String> reportTypes = reportSubsystem.getReportNames();
		// Only the report type is created with false; printer, email and path are created with
		// true.
		return new ArrayList<RemoteSchedulableJob.ExtraParameter>(Arrays.asList(
			new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_REPORT_TYPE, false, reportTypes),
			new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_PRINTER, true, printers),
			new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_EMAIL, true),
			new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_PATH, true)
		));
	}
	
	@Override
	public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMin, Map<String, String> extraParameters) {
		ExecuteJobStatus reportSucceeded = ExecuteJobStatus.OK;
		try {
			String parameterReportType = extraParameters.get(PARAMETER_KEY_REPORT_TYPE);
			String parameterPrinterName = extraParameters.get(PARAMETER_KEY_PRINTER);
			String parameterPath = extraParameters.get(PARAMETER_KEY_PATH);
			String parameterEmail = null;
			parameterEmail = extraParameters.get(PARAMETER_KEY_EMAIL);
			
			/* Generate report */
			Locale locale = Locale.getDefault(Locale.Category.FORMAT);
			
			Vector<JasperPrint> vecJasperPrint = new Vector<JasperPrint>();
			// The report call fills the vector, and its first element is what gets printed. The
			// returned string names the report for the email and save steps.
			String report = reportSubsystem.generateNewReport(parameterReportType, locale, vecJasperPrint); 
	
			/* Printer handling */
			try {
				// Printing is skipped for a null or empty printer name.
				if(null != parameterPrinterName && parameterPrinterName.equals("") == false) {
					reportSubsystem.printReport(vecJasperPrint.get(0),parameterPrinterName);
					log.debug("D70153 : Printing report: "+report+" to printer: "+parameterPrinterName);
				}
			} catch (Exception e) {
				log.debug("D70154 : Printing failed", e);
				reportSucceeded = ExecuteJobStatus.FAILED;
			}
			
			// Email runs for any non-null recipient value, even an empty one, whereas saving also
			// skips an empty path.
			emailReport(report,parameterEmail);
			saveReport(report,parameterPath);
			
			return reportSucceeded;
		} catch (Exception e) {
			log.error("E70155 : Exception occurred when generating report",e);
			// Reached when reading parameters, generating, emailing or saving throws. Any earlier
			// print status is discarded.
			return ExecuteJobStatus.FAILED;
		}
	}

	private void emailReport(String reportName, String recipient) {
		if(null != recipient) {
			reportSubsystem.sendEmail(recipient,reportName);
			log.debug("D70156 : Emailing report: "+reportName+" to recipient(s): "+recipient);
		}
	}
	
	/**
	 * Saving needs a path that is both non-null and non-empty. If either check fails, the report
	 * is left unsaved with nothing logged.
	 */
	private void saveReport(String reportName, String saveReportPathAndFilename) {
		if(null != saveReportPathAndFilename) {
			if(!saveReportPathAndFilename.isEmpty()) {
				reportSubsystem.saveReport(reportName, saveReportPathAndFilename);
				log.debug("D70157 : Saving report: "+reportName+" to: "+saveReportPathAndFilename);
			}
		}
	}
}
