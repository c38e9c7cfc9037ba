/*
 * Reads and rewrites config/log4j2.xml under the working directory to expose three settings: the
 * Root level, the level of the Logger named HSBS_Logger_Template, and split logging. Split logging
 * is stored only as the absence of a DenyAllFilter element inside the Filters block of each
 * appender named in loggers. setLogSettings adds or removes that element, and getLogSettings
 * infers the flag from it. Both methods parse the file into a DOM through getXMLDocument and walk
 * it with elementNodes. setLogSettings then writes a temporary file and swaps it in for the
 * original.
 */
package se.tortevio.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.tortevio.server.LogSettings;

public class LogFileParser {
	
	private static final Logger log = LogManager.getLogger(LogFileParser.class);
	/**
	 * Names of the appenders that the split logging setting switches on and off; loggerSet holds
	 * the same names for lookup.
	 */
	private final String[] loggers= {"Infra_Appender"}; 
	private Set<String> loggerSet = new HashSet<String>(Arrays.asList(loggers));

	
	/**
	 * The DOM is edited in memory first, so an exception while parsing or editing leaves
	 * log4j2.xml unchanged and the method returns false.
	 */
	public boolean setLogSettings(LogSettings logSettings)
	{
		FileOutputStream out=null;
		
		String currentDir = System.getProperty("user.dir", ".");
		
		boolean bupdatelog = false;
		try
		{
			String log4jFile =FilenameUtils.separatorsToSystem( currentDir + File.separator + "config" + File.separator + "log4j2.xml");
			String log4jTempFile = FilenameUtils.separatorsToSystem( currentDir + File.separator + "config" + File.separator + "log4j2_temp.xml");

			Document document = getXMLDocument(log4jFile);
			org.w3c.dom.NodeList NLRoot=document.getElementsByTagName("Root");
			// Every Root element found is set, and so is every Logger named HSBS_Logger_Template;
			// other Logger elements keep their level.
			for(org.w3c.dom.Element root:elementNodes(NLRoot)){
				root.setAttribute("level", logSettings.getLevel() );
			}
			org.w3c.dom.NodeList NLLogger=document.getElementsByTagName("Logger");
			for(org.w3c.dom.Element logger:elementNodes(NLLogger)){
				if("HSBS_Logger_Template".equals(logger.getAttribute("name") )){
					logger.setAttribute("level", logSettings.getBsLevel());
				}
			}

			NodeList NLAppenders = document.getElementsByTagName("Appenders");
			// Zero Appenders blocks, or several, abort the update through the outer catch, which
			// returns false.
			if(NLAppenders.getLength()!=1)
			{
				throw new IllegalStateException("Cannot parse log file, missing Appenders tag");
			}
			org.w3c.dom.Element Appenders = (Element)NLAppenders.item(0);
			org.w3c.dom.NodeList nlAppenderNodes = Appenders.getChildNodes();
			for(org.w3c.dom.Element appender: elementNodes(nlAppenderNodes))
			{
				if(loggerSet.contains(appender.getAttribute("name")))
				{
					if(logSettings.isSplitLogging())
					{
						// Filters are only edited when exactly one Filters element lies anywhere
						// beneath the appender; with none or several, turning split logging on
						// leaves the appender unchanged.
						NodeList NLFilters = appender.getElementsByTagName("Filters");
						if(NLFilters.getLength()==1)
						{
							Node nFilters = NLFilters.item(0);
							NodeList nlFilterNodes = nFilters.getChildNodes();
							// elementNodes returns a copied list, so removing a child from
							// nFilters inside this loop does not skip the next sibling, as it
							// would on the live NodeList.
							for(org.w3c.dom.Element filter:elementNodes(nlFilterNodes))
							{
								if("DenyAllFilter".equals(filter.getTagName()))
								{
									nFilters.removeChild(filter);
									// An emptied Filters block is removed too, so an appender that
									// only carried DenyAllFilter ends up with no Filters element.
									if(elementNodes(nFilters.getChildNodes()).isEmpty())
									{
										appender.removeChild(nFilters);
									}
								}
							}
						}
						
					}
					else
					{
						NodeList NLFilters = appender.getElementsByTagName("Filters");
						// A DenyAllFilter is added only if the first Filters block lacks one, and
						// the block is created when the appender has none, so repeated calls add
						// no duplicates.
						if(NLFilters.getLength()==0)
						{
							Element nFilters = document.createElement("Filters");
							appender.appendChild(nFilters);
							Element denyAllFilterNode = document.createElement("DenyAllFilter");
							nFilters.appendChild(denyAllFilterNode);
						}
						else
						{
							NodeList nlFilterNodes = NLFilters.item(0).getChildNodes();
							if(!elementNodes(nlFilterNodes).stream().anyMatch(o-> "DenyAllFilter".equals(o.getTagName())))
							{
								Element denyAllFilterNode = document.createElement("DenyAllFilter");
								NLFilters.item(0).appendChild(denyAllFilterNode);
							}
						}
					}
				}
			}							
							
			// Output goes to log4j2_temp.xml first, so a failed serialization leaves the original
			// file in place.
			out = new FileOutputStream(log4jTempFile) ;
			boolean bOutXML = false;
			try
			{
				OutputFormat    format = new OutputFormat( document );
				format.setIndenting( true );
				format.setLineSeparator(System.getProperty("line.separator") );
				XMLSerializer    output =  new XMLSerializer( out, format );
				output.serialize( document );
				bOutXML = true;
				out.close() ;
			}
			catch(IOException ex)
			{
				log.error("E36324 : Unable to create log4j2 temp file ", ex );
			}
	
			if(bOutXML)
			{
				File oldFile = new File(log4jFile);
				// The original is deleted before the rename. If the delete fails, the temp file is
				// left beside the original and the original stays unchanged.
				boolean rc = oldFile.delete();
				if(rc)
				{
					File newFile = new File(log4jTempFile);
					if(!newFile.renameTo(oldFile))
					{
						log.error("E36325 : could not rename log4j2 temp file log4j2.xml " );
						return bupdatelog;
					}
				}
				else
					log.error("E36325 : could not rename log4j2 temp file log4j2.xml " );
			}

			// True whenever no exception escaped the outer try and the rename did not fail, even if
			// serialization or the delete of the old file failed.
			bupdatelog = true;
		}
		catch(Exception ex)
		{
			log.error("E36836 : Exception: " + ex.getMessage(), ex);
		}
		
		return bupdatelog;
	}
	
	/**
	 * Starts from a fresh LogSettings and fills in what the file holds. On a read or parse error
	 * the error is logged and the partly filled object is returned. An IllegalStateException for a
	 * missing or repeated Appenders block is not caught here.
	 */
	public LogSettings getLogSettings()
	{
		LogSettings logSettings = new LogSettings();
		String currentDir = System.getProperty("user.dir", ".");
		try
		{
			Document document = getXMLDocument(FilenameUtils.separatorsToSystem(currentDir + File.separator + "config" + File.separator + "log4j2.xml"));
			org.w3c.dom.NodeList NLRoot=document.getElementsByTagName("Root");
			for(org.w3c.dom.Element root:elementNodes(NLRoot)){
				// With several Root elements, the level of the last one wins.
				logSettings.setLevel(root.getAttribute("level"));
			}
			org.w3c.dom.NodeList NLLogger=document.getElementsByTagName("Logger");
			for(org.w3c.dom.Element logger:elementNodes(NLLogger)){
				if("HSBS_Logger_Template".equals(logger.getAttribute("name"))){
					logSettings.setBsLevel(logger.getAttribute("level"));
				}
			}
			// Split logging defaults to true and turns false if any listed appender has a
			// DenyAllFilter directly inside its first Filters element. A listed appender that is
			// absent from the file does not change it.
			boolean splitLogging = true;
			NodeList NLAppenders = document.getElementsByTagName("Appenders");
			if(NLAppenders.getLength()!=1)
			{
				throw new IllegalStateException("Cannot parse log file, missing Appenders tag");
			}
			org.w3c.dom.Element Appenders = (Element)NLAppenders.item(0);
			org.w3c.dom.NodeList nlAppenderNodes = Appenders.getChildNodes();
			for(org.w3c.dom.Element appender: elementNodes(nlAppenderNodes))
			{
				if(loggerSet.contains(appender.getAttribute("name")))
				{
					NodeList NLFilters = appender.getElementsByTagName("Filters");
					if(NLFilters.getLength()!=0)
					{
	
						org.w3c.dom.NodeList nlFilterNodes = NLFilters.item(0).getChildNodes();
						for(org.w3c.dom.Element filter:elementNodes(nlFilterNodes))
						{
							if("DenyAllFilter".equals(filter.getTagName()))
							{
								splitLogging=false;
							}
						}
					}
				}
			}
			logSettings.setSplitLogging(splitLogging);
		}
		catch(SAXException ex)
		{
			log.error("E18363 : Unable to parse logsettings", ex);
		}
		catch(IOException ex)
		{
			log.error("E18364 : Unable to parse logsettings", ex);
		}
		catch(ParserConfigurationException ex)
		{
			log.error("E18365 : Unable to parse logsettings", ex);
		}
		
		return logSettings;
	}
	
	
	/**
	 * Parses the file with a non-validating DOM builder; IO and parse errors propagate to the
	 * caller.
	 */
	private org.w3c.dom.Document getXMLDocument(String szXMLFileName) throws IOException, ParserConfigurationException, SAXException 
	{ 
		FileInputStream oFileInputStream = new FileInputStream (szXMLFileName);
		InputSource oInputSource = new InputSource (oFileInputStream);
		DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance ();
		dFactory.setValidating (false);
		// do not resolve external entities or DTDs
		dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder =dFactory.newDocumentBuilder();
		org.w3c.dom.Document oDocument = dBuilder.parse (oInputSource); oFileInputStream.close();
		return oDocument; 
	} 
	
	/**
	 * Keeps only element nodes, dropping whitespace text and comments, and returns them in
	 * document order as a new list.
	 */
	private List<org.w3c.dom.Element> elementNodes(org.w3c.dom.NodeList nodeList)
	{
		List<org.w3c.dom.Element> result=new ArrayList<org.w3c.dom.Element>();
		for(int i=0;i<nodeList.getLength();++i)
		{
			if( nodeList.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE )
			{
				result.add((org.w3c.dom.Element)nodeList.item(i));
			}
		}
		
		return result;
	}
}
