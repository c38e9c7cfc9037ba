package se.tortevio.services.email;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Class that is used to parse XML(<code>MailInfo.xml</code>) and fill the <code>MailInfoDTO</code>.
 * 
 */
public class EMailInformationParser
{
	/**
	 * Shared by all parsers. A parse sets only the fields whose elements it finds, so absent
	 * fields keep values from earlier parses.
	 */
	private static MailInfoDTO	mailInfoDTO	= new MailInfoDTO();

	private String				szUserDir	= System.getProperty("user.dir", ".");

	/**
	 * This method will be called initially to parse the XMl file(<code>MailInfo.xml</code>) and generate the DTO object
	 * 
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void parseMailInformation() throws IOException, DocumentException
	{
		// Backslashes are turned into the system separator, e.g. user.dir "/opt/app" gives
		// "/opt/app/config/MailInfo.xml". Without user.dir the path starts at ".".
		String szMailInfoXml = FilenameUtils.separatorsToSystem(szUserDir + "\\config\\MailInfo.xml");

		// Parse XML file
		SAXReader oReader = new SAXReader();
		// Do not resolve external entities
		try
		{
			// Entity references declared in the document are not fetched from files or URLs.
			oReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			oReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			throw new DocumentException(e.getMessage(), e);
		}
		Document oDocument = null;
		// A missing file throws FileNotFoundException, which is an IOException.
		oDocument = oReader.read(new BufferedInputStream(new FileInputStream(szMailInfoXml)));
		List oListOfChildNodes = oDocument.content();
		Iterator iter = oListOfChildNodes.iterator();

		// While list of child nodes is not empty and further parse the nodes.
		while (iter.hasNext())
		{
			Object item = iter.next();
			listNodes(item);
		}
	}

	/**
	 * This method will parse the XMl file(<code>MailInfo.xml</code>) and generate the DTO object
	 * 
	 * @param node node to read and descend into
	 */
	public void listNodes(Object node)
	{
		if (node instanceof Element)
		{
			Element oElement = (Element) node;
			// Names are matched at any depth. If a name occurs more than once, the last one in
			// document order wins.
			if (oElement.getName().equals("SMTPHost"))
			{
				mailInfoDTO.setSMTPHost(oElement.getText());
			}
			if (oElement.getName().equals("SMTPPort"))
			{
				// Non-numeric text throws NumberFormatException and ends the parse partway
				// through.
				mailInfoDTO.setSMTPPort(new Integer(oElement.getText()));
			}
			if (oElement.getName().equals("userName"))
			{
				mailInfoDTO.setUserName(oElement.getText());
			}
			if (oElement.getName().equals("password"))
			{
				mailInfoDTO.setPassword(oElement.getText());
			}
			if (oElement.getName().equals("authenticate"))
			{
				// Only "true", in any case, gives true; any other text gives false.
				mailInfoDTO.setAuthenticate(new Boolean(oElement.getText()));
			}
			if (oElement.getName().equals("from"))
			{
				mailInfoDTO.setFrom(oElement.getText());
			}
			if (oElement.getName().equals("to"))
			{
				mailInfoDTO.setTo(oElement.getText());
			}
			if (oElement.getName().equals("debug"))
			{
				mailInfoDTO.setDebug(new Boolean(oElement.getText()));
			}
			if (oElement.getName().equals("subject"))
			{
				mailInfoDTO.setSubject(oElement.getText());
			}
			if (oElement.getName().equals("message"))
			{
				mailInfoDTO.setMessage(oElement.getText());
			}
			List oListOfChildNodes = oElement.content();
			Iterator iter = oListOfChildNodes.iterator();

			// While list of child nodes is not empty and further parse the nodes.
			while (iter.hasNext())
			{
				Object item = iter.next();
				listNodes(item);
			}
		}
	}

	public static MailInfoDTO getMailInfoDTO()
	{
		return mailInfoDTO;
	}
}
