/*
 * Builds Jasper reports and then prints, emails or moves the resulting files. A report name is
 * resolved through the shared configuration parser to a precompiled template. The template is
 * filled with date, store and basestation parameters, exported in the configured format into the
 * reports folder, and the file name is returned. The printed object is also handed back through a
 * caller-supplied list. Per-call basestation names are kept in the bsNames field between
 * generateNewReport and setInfraData, so setInfraData relies on generateNewReport having set that
 * list first. Email and save operations take a file name relative to the reports folder and refuse
 * any path that resolves outside it.
 */
package se.tortevio.report;

import com.sun.tools.ws.processor.model.ModelException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.QueuedJobCount;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.exception.DatabaseProblemException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.SubcellInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.infrastructure.TrxProperties;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.services.email.EmailSender;

@Component("ReportProxy")
public final class ReportProxy implements ReportSubsystemInternal {

	/**
	 * Enumeration of all the standard reports which are available from Reporting menu
	 */
	public enum StandardReport {
		/**
		 * Each constant pairs the request name used for lookup with a file name; only
		 * SYSTEM_STATUS_REPORT's file name carries an extension.
		 */
		ESL_RECENT_ROAMING_REPORT("CreateRecentRoamingReport", "ESL_RECENT_ROAMING_REPORT"), LOW_BATTERY(
		        "CreateESLLowBatteryReport", "LOW_BATTERY"), SYSTEM_STATUS_REPORT("CreateSystemStatusReport",
		        "SYSTEM_STATUS_REPORT.jrxml"), PRICE_CHANGE_STATISTICS_REPORT("CreatePriceChangeStatisticsReport",
		        "PRICE_CHANGE_STATISTICS_REPORT"), PRICERLABEL_STATUS_REPORT("CreateESLStatusReport",
		        "PRICERLABEL_STATUS_REPORT"), ESL_SUMMARY_REPORT("CreateSummaryReport", "ESL_SUMMARY_REPORT"), ESL_ROAMING_REPORT(
		        "CreateErrorReport", "ESL_ROAMING_REPORT");

		private String name;
		private String filename;

		private StandardReport(String name, String filename) {
			this.name = name;
			this.filename = filename;
		}

		/**
		 * Use this method to get the correct enum instance
		 * 
		 * @param name
		 *            The name of the report
		 * @return standardReport instance, or null if the name matches no standard report
		 */
		public static StandardReport getStandardReport(String name) {
			// A null name is rejected outright rather than returning null, so callers can tell a
			// bad argument from an unknown report.
			if (name == null) {
				throw new IllegalArgumentException("Null not a valid report name!");
			}

			// Matching is on the request name field, not the constant name: "CreateSummaryReport"
			// gives ESL_SUMMARY_REPORT, while "ESL_SUMMARY_REPORT" falls through to null.
			if (name.equals(String.valueOf(ESL_RECENT_ROAMING_REPORT.getName()))) {
				return ESL_RECENT_ROAMING_REPORT;
			} else if (name.equals(String.valueOf(LOW_BATTERY.getName()))) {
				return LOW_BATTERY;
			} else if (name.equals(String.valueOf(SYSTEM_STATUS_REPORT.getName()))) {
				return SYSTEM_STATUS_REPORT;
			} else if (name.equals(String.valueOf(PRICE_CHANGE_STATISTICS_REPORT.getName()))) {
				return PRICE_CHANGE_STATISTICS_REPORT;
			} else if (name.equals(String.valueOf(PRICERLABEL_STATUS_REPORT.getName()))) {
				return PRICERLABEL_STATUS_REPORT;
			} else if (name.equals(String.valueOf(ESL_SUMMARY_REPORT.getName()))) {
				return ESL_SUMMARY_REPORT;
			} else if (name.equals(String.valueOf(ESL_ROAMING_REPORT.getName()))) {
				return ESL_ROAMING_REPORT;
			}

			// Null marks a report configured outside this enum; generateNewReport then fills it
			// from a database connection.
			return null;
		}

		/**
		 * @return the name of the report
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the filename
		 */
		public String getFileName() {
			return filename;
		}
	}

	private static final Logger log = LogManager.getLogger(ReportProxy.class);

	/**
	 * Reset at the start of each generateNewReport call and filled by setInfraData, so the
	 * faulty-transceiver where clause lists only the basestations seen in the current call.
	 */
	private ArrayList<String> bsNames;

	private ReportNameConfigParser reportNameConfigParser = ReportNameConfigParser.getSingleton();

	private InfrastructureServiceInternal infraService;

	private final SubcellServiceInternal subcellService;
	private final SystemParameterInternal systemParameter;

	@Autowired
	public ReportProxy(InfrastructureServiceInternal infrastructureService, SubcellServiceInternal subcellService,
	        SystemParameterInternal systemParameter) {
		/* Initialize */
		log.debug("D30283 : Initializing report config parsing.");
		// The parser is a shared singleton; it is parsed and populated here, before any report
		// name or format is looked up through it.
		reportNameConfigParser.parseXMLFile();
		reportNameConfigParser.populateStandardReportFileNames();
		log.debug("D30284 : Ending config parsing.");

		this.infraService = infrastructureService;
		this.subcellService = subcellService;
		this.systemParameter = systemParameter;
	}

	public static ReportProxy getSingleton() {
		// Returns the container-managed bean, so code without injection gets the instance built
		// with the injected services.
		return PricerApplicationContextHolder.getBean(ReportProxy.class);
	}

	public static PrintService getPrintService(String printerName) throws ModelException {
		PrintService[] services;
		PrintService selectedPrintService = null;
		// Only services able to print Printable documents are considered.
		services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		if (services.length > 0) {
			for (PrintService service : services) {
				// Names compare case-insensitively and the loop does not stop, so with several
				// matches the last one wins; no match leaves null.
				if (service.getName().equalsIgnoreCase(printerName))
					selectedPrintService = service;
			}
		}
		return selectedPrintService;

	}

	public void printReport(JasperPrint jasperPrint, String printerName) throws JRException {
		JRAbstractExporter jaspExporter;

		jaspExporter = new JRPrintServiceExporter();
		PrintService selectedPrintService = getPrintService(printerName);
		if (selectedPrintService == null) {
			throw new JRException("No print service found with name: " + printerName);
		}
		// The exporter picks its printer by matching this attribute set, so the set is copied from
		// the chosen service.
		PrintServiceAttributeSet printAttributeSet = new HashPrintServiceAttributeSet();
		printAttributeSet.addAll(selectedPrintService.getAttributes());
		// The queued-job count changes with the queue and is not something to match a printer on,
		// so it is dropped from the set.
		if (printAttributeSet.containsKey(QueuedJobCount.class)) {
			printAttributeSet.remove(QueuedJobCount.class);
		}
		jaspExporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		// Both dialogs are turned off so printing runs without user interaction.
		jaspExporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
		jaspExporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
		jaspExporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, printAttributeSet);
		jaspExporter.exportReport();

	}

	public void sendEmail(String recipient, String fileName) {
		String reportFileName = fileName;
		// The given name is resolved under the reports folder below the working directory, and the
		// folder check runs on that full path.
		fileName = System.getProperty("user.dir") + File.separator + "Reports" + File.separator + "JasperReport"
		        + File.separator + fileName;
		// Names such as "../x" that resolve outside the folder are logged and ignored; existence
		// of the file is not checked here.
		if (!isInReportFolder(fileName)) {
			log.error("E30285 : Report not found: " + reportFileName);
			return;
		}
		EmailSender emailSender = new EmailSender();
		emailSender.sendEmail(recipient, fileName);
	}

	@Override
	public String generateNewReport(String reportName, Locale userLocale, List<JasperPrint> vecJasperPrint) throws ReportException {
		// A fresh list per call keeps names from earlier reports out of this report's where
		// clause.
		bsNames = new ArrayList<>();
		String pdfFileName = null;
		JasperReport jasperReport;
		JasperPrint jasperPrint = null;
		HashMap<String, Object> parameterMap = new HashMap<>();

		try {
			// Possible report name pattern after parse
			// PRICER_LABEL_STATUS_REPORT_[Y-M-d]_HHmmSS.jrxml
			String reportFileName = reportNameConfigParser.getReportJRXMLFileName(reportName);
			// The compiled template shares the configured name up to its first dot. With no dot,
			// substring throws and the catch below turns that into a ReportException.
			String compiledReportName = reportFileName.substring(0, reportFileName.indexOf('.')) + ".jasper";
			String compiledReportFilePath = R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath()
			        + File.separator + compiledReportName;

			// Stem plus a trailing dot; the extension is appended once the file format is known.
			pdfFileName = reportFileName.substring(0, reportFileName.indexOf('.')) + ".";
			log.info("I30008 :  Request for report creation " + reportName);

			pdfFileName = getFilePattern(pdfFileName);

			// set the report locale for the created type of report
			parameterMap.put("REPORT_LOCALE", userLocale);

			// toDay is a snapshot, so moving the calendar back a day below does not change it.
			Calendar calendar = GregorianCalendar.getInstance();
			Date toDay = calendar.getTime();

			DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			// currentDate is locale-formatted text with full date and medium time, while todayDate
			// and prevDate use the fixed yyyy-MM-dd form.
			parameterMap.put("currentDate",
			        DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, userLocale).format(toDay));
			parameterMap.put("todayDate", dateformat.format(toDay));

			// prevDate is today minus one calendar day, including across month and year ends.
			calendar.add(Calendar.DATE, -1);
			parameterMap.put("prevDate", dateformat.format(calendar.getTime()));

			// Date Parameter
			parameterMap.put("Date", Calendar.getInstance(Locale.getDefault(Locale.Category.FORMAT)).getTime());

			// Image File path PARAM
			parameterMap.put("imagePath", R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath() + File.separator + "Images"
			        + File.separator);

			// Jasper file path PARAM
			parameterMap.put("jasperFilePath", R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath() + File.separator);

			parameterMap.put("storeName", systemParameter.getString(SystemParameters.STORE_NAME));

			parameterMap.put("recentRoamingDays",
			        String.valueOf(systemParameter.getInt(SystemParameters.NUMBER_OF_DAYS_FOR_RECENT_ROAMING)));

			// Adds the basestation and transceiver counts and the where clause, and fills bsNames
			// as it goes.
			this.setInfraData(parameterMap);

			// Loads the precompiled template; a missing file fails here and is reported as a
			// ReportException.
			jasperReport = (JasperReport) JRLoader.loadObject(new File(compiledReportFilePath));

			// Names outside StandardReport are configured reports and are always filled from a
			// database connection.
			if (StandardReport.getStandardReport(reportName) != null)
				switch (StandardReport.getStandardReport(reportName)) {
				case PRICE_CHANGE_STATISTICS_REPORT:
					// Different data source: filled from the ESL history instead of a database connection
					JRBeanCollectionDataSource collection = new JRBeanCollectionDataSource(PLDBManager.getSingletonX().getEslHistoryForNofMonths(systemParameter.getInt(SystemParameters.NO_OF_MNTHS_FOR_STAT_REPORT)));
					jasperPrint = JasperFillManager.fillReport(jasperReport, parameterMap, collection);
					break;

				default:

					// The connection is returned in finally, so a failing fill does not keep it.
					Connection con = DBConnectionManager.getSingleton().getConnection();
					try {
						jasperPrint = JasperFillManager.fillReport(jasperReport, parameterMap, con);
					} finally {
						DBConnectionManager.getSingleton().freeConnection(con);
					}
				}
			else {
				Connection con = DBConnectionManager.getSingleton().getConnection();
				try {
					jasperPrint = JasperFillManager.fillReport(jasperReport, parameterMap, con);
				} finally {
					DBConnectionManager.getSingleton().freeConnection(con);
				}
			}

			// The format comes from the report's configuration entry and is compared
			// case-insensitively, so "PDF" and "pdf" both select the PDF exporter.
			String fileFormat = reportNameConfigParser.getFileFormat(reportName);
			/* Default is PDF if file format is not defined in XML file */
			if (fileFormat == null) {
				fileFormat = "pdf";
			}
			// Example: stem "STATUS_REPORT." with format csv gives "STATUS_REPORT.csv", written
			// into the Jasper reports folder.
			pdfFileName = pdfFileName + fileFormat;
			String path = R3ServerFileUtil.R3Folder.JASPER_REPORTS.getAbsolutePath() + File.separator + pdfFileName;

			JRAbstractExporter exporter;
			if (fileFormat.equalsIgnoreCase("pdf")) {
				exporter = new JRPdfExporter();
			} else if (fileFormat.equalsIgnoreCase("csv")) {
				exporter = new JRCsvExporter();
			} else if (fileFormat.equalsIgnoreCase("html")) {
				exporter = new JRHtmlExporter();
			} else if (fileFormat.equalsIgnoreCase("xml")) {
				exporter = new JRXmlExporter();
			} else {
				// This throw is caught below and rethrown as ReportException, so no file is
				// written.
				throw new Exception("file format: " + fileFormat + " is not supported");
			}
			if (!(fileFormat.equalsIgnoreCase("jpg"))) {
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, path);
				exporter.exportReport();
			}

			log.info("I30006 : Report successfully created " + pdfFileName);
		} catch (Exception ex) {
			log.error("E30007 : Exception occured while creating the report " + reportName + " " + ex.getMessage(), ex);
			throw new ReportException("Exception occured while creating the report " + reportName + " " + ex.getMessage());
		}
		// Reached only on success, so the caller's list gains exactly one filled print per
		// successful call.
		vecJasperPrint.add(jasperPrint);
		// The returned name is relative to the Jasper reports folder.
		return pdfFileName;
	}

	/**
	 * Get actual filename with created pattern. A date pattern enclosed in [] is replaced by the current date
	 * formatted with that pattern.
	 * 
	 * @param filename
	 * @return the filename with created pattern
	 */
	private String getFilePattern(String filename) {
		String retFileName = filename;

		// Only the first '[' and the first ']' are used; the text between them is a
		// SimpleDateFormat pattern.
		int patternIndex = filename.indexOf("[");

		// Is Pattern present ?
		if (patternIndex != -1) {
			String reportNameStart = filename.substring(0, patternIndex);
			// Without a closing ']' the index is -1 and substring throws; generateNewReport
			// reports that as a ReportException.
			int patternEndIndex = filename.indexOf("]");

			String pattern = new SimpleDateFormat(filename.substring(patternIndex + 1, patternEndIndex))
			        .format(new Date());
			// Example: "REP_[yyyy]_A." becomes "REP_" followed by the four-digit current year and
			// then "_A.".
			retFileName = reportNameStart + pattern + filename.substring(patternEndIndex + 1);
		}

		return retFileName;
	}

	@Override
	public String generateNewReport(String reportName, Locale userLocale) throws ReportException {
		// Null and empty names are rejected here with IllegalArgumentException, before any file
		// lookup.
		if (reportName == null || reportName.isEmpty()) {
			log.error("L44613 : Name must be specified");
			throw new IllegalArgumentException("Name must be specified");
		}

		// The filled print collected in this list is discarded; only the file name is returned.
		Vector<JasperPrint> vecJasperPrint = new Vector<>();

		return generateNewReport(reportName, userLocale, vecJasperPrint);
	}

	@Override
	public String generateReportUsingDefaultLocale(String name) throws ReportException {
		// Uses the default FORMAT locale for both the report locale parameter and the date text.
		return generateNewReport(name, Locale.getDefault(Locale.Category.FORMAT));
	}

	/**
	 * This method get Infrastructure Data
	 * 
	 * @param parameterMap
	 */
	public void setInfraData(HashMap<String, Object> parameterMap) throws DatabaseProblemException {
		// The counts start at zero and only grow, so with no basestations every count parameter is
		// 0.
		int totalBsCount = 0, notReadyBSCount = 0, trxCount = 0, faultyTrxCount = 0;

		HashSet<String> uniqueAloocatedTrxSet = new HashSet<>();

		for (Basestation bs : infraService.getAllBasestations()) {
			// Any state other than IRREADY counts as not ready.
			if (bs.getState() != BasestationState.IRREADY) {
				notReadyBSCount++;
			}
			totalBsCount++;
			// A basestation without a name still counts toward the totals, but its name,
			// transceivers and allocations are skipped.
			if (bs.getName() != null) {
				String basestationName = bs.getName().getName();
				bsNames.add(basestationName);
				List<Transceiver> vTRX = bs.getIRTransmissionEngine().getTransceivers();
				for (Transceiver trx : vTRX) {
					trxCount++;
					if (trx.getState() == TransceiverState.FAULTY) {
						faultyTrxCount++;
					}
				}
				/* To get Allocated TRX count */
				HashSet<SubcellInfo> subcellInfos = getSubcellConfiguration(basestationName);
				for (SubcellInfo subcellInfo : subcellInfos) {
					for (TrxProperties trxProperties : subcellInfo.getTrxSet()) {
						int port = trxProperties.getAddress().getPortNo();
						int cableIndex = trxProperties.getAddress().getCableIndex();

						// The key joins the trimmed name, cable index and port, so basestation
						// "BS1" with cable 2 and port 5 gives "BS125". The set counts each key
						// once even if it appears in several subcells.
						String uniqueAloocatedTrx = basestationName.trim() + cableIndex + port;
						uniqueAloocatedTrxSet.add(uniqueAloocatedTrx);
					}
				}
			}
		}

		int allocatedTrxCount = uniqueAloocatedTrxSet.size();

		parameterMap.put("totalBsCount", totalBsCount);
		parameterMap.put("notReadyBSCount", notReadyBSCount);
		parameterMap.put("trxCount", trxCount);
		parameterMap.put("faultyTrxCount", faultyTrxCount);
		// Example: 10 transceivers with 7 distinct allocated keys gives a notAllocatedCount of 3.
		parameterMap.put("notAllocatedCount", trxCount - allocatedTrxCount);
		parameterMap.put("whereClauseQuery", getWhereClauseForFaultyTrxesTable());
	}

	/**
	 * Getting Where clause for faulty Trx subReport query
	 * 
	 * @return comma separated, quoted list of the collected basestation names
	 */
	private String getWhereClauseForFaultyTrxesTable() {
		// The leading space keeps the builder non-empty, so the last-character replacement below
		// is valid even with no names.
		StringBuilder whereClauseQuery = new StringBuilder(" ");
		for (String bsName : bsNames) {
			whereClauseQuery.append("'").append(bsName).append("',");
		}
		// Turns the trailing comma into a space: names A and B give " 'A','B' ", and no names give
		// a single space.
		whereClauseQuery.setCharAt(whereClauseQuery.length() - 1, ' ');
		return whereClauseQuery.toString();
	}

	/**
	 * Returns a copy of the subcell configuration of a basestation, used to get the Allocated Trx count
	 * 
	 * @param szBSName
	 * @return copy of the subcell configuration
	 */
	private HashSet<SubcellInfo> getSubcellConfiguration(String szBSName) throws DatabaseProblemException {
		log.debug("D36320 : Inside ReportProxy.getSubcellConfiguration method with BSName " + szBSName);
		HashSet<SubcellInfo> hsSubcellinfoCol = new HashSet<>();
		// Each subcell is rebuilt below from its ID, back-office flag, mode, alias and transceiver
		// set.
		Set<SubcellInfo> hsSubcellinfo = subcellService.getSubcellConfiguration(szBSName);
		log.debug("D36317 : rmi : get subcell configuration  " + hsSubcellinfo.size());
		for (SubcellInfo subcellinfo : hsSubcellinfo) {
			HashSet<TrxProperties> trxProperties = new HashSet<>();
			Set<TrxProperties> hsTrxProperties = subcellinfo.getTrxSet();
			for (TrxProperties properties : hsTrxProperties) {
				TransceiverAddress address = properties.getAddress();
				// Only port, cable index and status are carried into each new transceiver entry.
				trxProperties.add(new TrxProperties(new TransceiverAddress(address.getPortNo(), address.getCableIndex()),
				        properties.getTrxStatus()));
			}
			hsSubcellinfoCol.add(new SubcellInfo(subcellinfo.getSubcellID(), trxProperties, subcellinfo.isBackOffice(),
			        subcellinfo.getMode(), subcellinfo.getSubcellAlias()));

		}

		return hsSubcellinfoCol;
	}

	/**
	 * Returns list of all available report names
	 * 
	 * @return list of all available report names
	 */
	public List<String> getReportNames() {
		Set<String> allReportNames = reportNameConfigParser.getAllReportNames();
		// Copies the set into a new list; the order follows the set's iteration order.
		return new ArrayList<>(allReportNames);
	}

	@Override
	/**
	 * saveReport moves a report file from the reports directory to another given location. PDF reports get a new
	 * filename including current date and time stamp, other reports keep their filename.
	 * 
	 * @param reportName
	 * @param saveReportPathAndFilename
	 */
	public void saveReport(String reportName, String saveReportPathAndFilename) {
		// The name is resolved under the reports folder, and the result must both stay inside it
		// and exist.
		String existingReport = System.getProperty("user.dir") + File.separator + "Reports" + File.separator
		        + "JasperReport" + File.separator + reportName;

		File fpExist = new File(existingReport);
		if (!isInReportFolder(existingReport) || !fpExist.exists()) {
			log.error("E30285 : Report not found: " + reportName);
			return;
		}

		// The last dot splits stem and suffix; a name without a dot is treated as PDF.
		int index = reportName.lastIndexOf(".");

		String reportNameNoSuffix = reportName;
		String reportNameSuffix = "pdf"; // default
		if (index != -1) {
			reportNameNoSuffix = reportName.substring(0, index);
			reportNameSuffix = reportName.substring(index + 1, reportName.length());
		}
		String localSaveName;

		// Example: "R.pdf" saved to "out" becomes out/R_ plus the date suffix plus ".pdf"; "R.csv"
		// keeps its name, as out/R.csv.
		if (reportNameSuffix.equalsIgnoreCase("pdf")) {
			/*
			 * Add date/time to the filename so saved reports do not get the same name
			 */
			localSaveName = FilenameUtils.separatorsToSystem(saveReportPathAndFilename) + File.separator
			        + reportNameNoSuffix + "_" + FileDirUtils.getFileDateSuffix() + "." + reportNameSuffix;

		} else {
			localSaveName = FilenameUtils.separatorsToSystem(saveReportPathAndFilename) + File.separator + reportName;

		}
		/*
		 * Check path part and if it does not exist, just create it and then continue
		 */
		index = localSaveName.lastIndexOf(File.separator);
		// The destination folder is created if missing; if that fails, nothing is copied and the
		// source stays in place.
		if (index != -1) {
			String pathPart = localSaveName.substring(0, index);
			if (!FileDirUtils.verifyOrCreateDir(pathPart)) {
				log.error("E30286 : Unable to create folder to save report in, folder: " + pathPart);
				return;
			}
		}
		File fpDest = new File(localSaveName);
		try {
			// Copy then delete acts as a move; if the copy throws, the delete is skipped and the
			// source file remains.
			FileDirUtils.copyFile(fpExist, fpDest);
			fpExist.delete();
		} catch (IOException e) {
			log.error("E30287 : Unable to copy report: " + e.getMessage());
		}

	}

	/**
	 * Checks that the given path denotes a file inside the reports directory.
	 * 
	 * @param path
	 * @return true if the path lies below the reports directory
	 */
	private static boolean isInReportFolder(String path) {
		try {
			// Canonical paths resolve ".." and links, so "sub/../../x" cannot slip past the prefix
			// test.
			File base = new File(System.getProperty("user.dir") + File.separator + "Reports" + File.separator
			        + "JasperReport").getCanonicalFile();
			File file = new File(path).getCanonicalFile();
			// The folder itself is refused. Path.startsWith compares whole name elements, so a
			// sibling such as "JasperReportX" does not match.
			return !file.equals(base) && file.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			// Any path that cannot be resolved is treated as outside the folder.
			return false;
		}
	}
}
