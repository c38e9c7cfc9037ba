/*
 * Loads report definitions from config/ReportNameConfiguration.xml under the working directory
 * into a map keyed by report name. It also fills a fixed table of standard report template names.
 * Both maps are static, so every user of the singleton sees the same data. Lookups find nothing
 * until populateStandardReportFileNames or parseXMLFile has run. parseXMLFile walks each Report
 * element under the ReportConfiguration root with the private helpers and stores its file name,
 * format and dimensions, logging any failure instead of throwing it.
 */
package se.tortevio.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReportNameConfigParser {

	private static final Logger log = LogManager.getLogger(ReportNameConfigParser.class);

	/**
	 * Volatile so the double-checked lazy creation in getSingleton publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile ReportNameConfigParser theSingleton = null;
	/**
	 * Insertion order follows the order of Report elements in the file.
	 */
	private static LinkedHashMap<String, ReportDetails> reportConfig = new LinkedHashMap<String, ReportDetails>();
	private static LinkedHashMap<String, String> reportFileHM = new LinkedHashMap<String, String>();

	private ReportNameConfigParser() {
	}	

	public static ReportNameConfigParser getSingleton() {
		if (theSingleton == null) {
			synchronized(ReportNameConfigParser.class) {
				if (theSingleton == null) {
					theSingleton = new ReportNameConfigParser();
				}
			}
		}

		return theSingleton;
	}	

	/**
	 * Returns null for any name not put by populateStandardReportFileNames, including before that
	 * method has run.
	 */
	public String getStandardReportJRXMLFileName(String reportName) {
		return reportFileHM.get(reportName);
	}

	/**
	 * The name must have been loaded by parseXMLFile; for any other name the map gives null and
	 * this call throws NullPointerException, as do the two getters below.
	 */
	public String getReportJRXMLFileName(String reportName) {
		return reportConfig.get(reportName).getFileName();
	}
	public String getFileFormat(String reportName) {
		return reportConfig.get(reportName).getFormat();
	}

	public String getJpgDimensions(String reportName) {
		return reportConfig.get(reportName).getDimensions();
	}

	/**
	 * Returns the map's live key view, so a later clear and refill shows through to callers still
	 * holding this set.
	 */
	public Set<String> getAllStandardReportNames() {
		return reportFileHM.keySet();
	}

	public Set<String> getAllReportNames() {
		return reportConfig.keySet();
	}

	public void populateStandardReportFileNames() {

		// Clearing first drops any other keys, so the map ends with exactly the seven entries
		// below.
		reportFileHM.clear();

		reportFileHM.put("CreateRecentRoamingReport","ESL_RECENT_ROAMING_REPORT.jrxml");
		reportFileHM.put("CreateESLLowBatteryReport","LOW_BATTERY.jrxml");
		reportFileHM.put("CreateSystemStatusReport","SYSTEM_STATUS_REPORT.jrxml");
		reportFileHM.put("CreatePriceChangeStatisticsReport","PRICE_CHANGE_STATISTICS_REPORT.jrxml");
		reportFileHM.put("CreateESLStatusReport","PRICERLABEL_STATUS_REPORT.jrxml");
		reportFileHM.put("CreateSummaryReport","ESL_SUMMARY_REPORT.jrxml");
		reportFileHM.put("CreateErrorReport","ESL_ROAMING_REPORT.jrxml");
	}	

	public void parseXMLFile()
	{
		FileInputStream oFileInputStream = null;

		try {
			oFileInputStream = new FileInputStream( System.getProperty("user.dir") + File.separator + "config" + File.separator + "ReportNameConfiguration.xml" );

			// Cleared only after the file has opened, so a missing file keeps the reports loaded
			// earlier, while a failure during parsing leaves just the reports read before it.
			reportConfig.clear();

			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setValidating( false );
			// do not resolve external entities from the configuration file
			dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dFactory.setExpandEntityReferences( false );

			DocumentBuilder dBuilder = dFactory.newDocumentBuilder();

			Document oDocument = dBuilder.parse( oFileInputStream );

			// If the root is not ReportConfiguration this is null, the next call throws
			// NullPointerException, and the catch below logs it with the map left empty.
			Element reportConfiguration = getFirstChildElement(oDocument, "ReportConfiguration");

			Element report = getFirstChildElement(reportConfiguration, "Report");

			while (report != null) {
				String reportName = getNamedChildNodeValue(report, "ReportName");
				String reportJRXMLFileName = getNamedChildNodeValue(report, "ReportJRXMLFileName");
				String format = getNamedChildNodeValue(report, "FileFormat");	
				String dimentions = getNamedChildNodeValue(report, "JpgDimensions");
				// A missing child element gives a null field and an empty one gives an empty
				// string; a repeated ReportName replaces the earlier details but keeps its first
				// position in the map's order.
				reportConfig.put(reportName, new ReportDetails(reportJRXMLFileName, format, dimentions));

				report = getNextSiblingElement(report, "Report");
			}
		}
		catch( Exception oException ) {
			// Logged, not rethrown, so callers cannot tell a failed load from a configuration with
			// no reports.
			log.error("E30282 : Exception Occured in parseXMLFile method ", oException);
		}
		finally {
			// Null when the file could not be opened, leaving nothing to close.
			if( oFileInputStream != null ) {
				try {
					oFileInputStream.close();
				}
				catch( IOException oIOException ) {
					// nothing useful to do if closing fails
				}
			}
		}
	}

	/*==========================================================
	 * MEHOD TO GET A FIRST CHILD ELEMENT
	 */
	private Element getFirstChildElement(Node oNode, String szElementName) {
		// Scans direct children only, skipping text, comment and other non-element nodes, and ends
		// null when no child has the tag.
		Node oChildNode = oNode.getFirstChild();
		for (; oChildNode != null; oChildNode = oChildNode.getNextSibling())
			if (oChildNode.getNodeType() == Node.ELEMENT_NODE && ((Element) oChildNode).getTagName().equals( szElementName ))
				break;
		return (Element) oChildNode;
	}

	private String getNamedChildNodeValue( Node oNode, String szElementName ) {
		Node oChildNode = getFirstChildElement(oNode, szElementName);
		if( oChildNode == null )
			return null;
		else {
			// Takes the first direct text child, trimmed: for <FileFormat>  pdf  </FileFormat> the
			// result is pdf.
			Node oChildTextNode = oChildNode.getFirstChild();

			String szValue = null;

			for (; oChildTextNode != null; oChildTextNode = oChildTextNode.getNextSibling()) {
				if( oChildTextNode.getNodeType() == Node.TEXT_NODE ) {
					szValue = oChildTextNode.getNodeValue().trim();
					break;
				}
			}

			// An element with no text child, such as <JpgDimensions/>, yields an empty string, so
			// null is reserved for a missing element.
			if( szValue == null )
				szValue = "";

			return szValue;
		}
	}

	/**
	 * Starts after the given node, so calling it with each Report found visits every later Report
	 * sibling once, in document order.
	 */
	private Element getNextSiblingElement(Node oSibling, String szTagName) {
		Node oNode = oSibling.getNextSibling();

		for (; oNode != null; oNode = oNode.getNextSibling())
			if (oNode.getNodeType() == Node.ELEMENT_NODE && ((Element) oNode).getTagName().equals( szTagName ))
				break;

		return (Element) oNode;
	}

	@SuppressWarnings("all")
	@lombok.AllArgsConstructor
	@lombok.Data
	private class ReportDetails {
		/**
		 * Set through the Lombok all-args constructor in declaration order: file name, format,
		 * dimensions.
		 */
		private String fileName;
		private String format;
		private String dimensions;
	}

}
