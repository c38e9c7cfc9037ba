package se.tortevio.services.email;


import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will construct email body by taking the email configurations from the MailInfo.xml file. This will be used for sending the
 * email that has a attachment.
 */
public class EmailSender
{
	private static final Logger	log				= LogManager.getLogger(EmailSender.class);

	/**
	 * This method prepares the recipients and other email information. It also passes the mail information on to postMail to post the
	 * mail
	 */

	public void sendEmail(String recepient, String reportName)
	{
		// The file is parsed again on every send. A failed parse is only logged, and sending goes
		// on with whatever the shared DTO already holds.
		EMailInformationParser parseMailInfo = new EMailInformationParser();
		// Parsing the MailInfo XML document
		try
		{
			parseMailInfo.parseMailInformation();
		}
		catch (Exception e30270)
		{
			log.error("E30270 : Exception in parsing the MailInfo" + e30270);
		}
		MailInfoDTO mailInfoDTO = EMailInformationParser.getMailInfoDTO();
		EmailSender sendMail = new EmailSender();
		try
		{
			List<String> recepients = new ArrayList<>();
			// An empty string adds no addresses, so only the configured ones are used.
			if (!recepient.isEmpty())
			{
				// Splits on commas and semicolons, with no empty entries, e.g. "a@x;b@y,c@z" gives
				// three. Duplicates are kept.
				recepients.addAll(Arrays.asList(StringUtils.split(recepient, ",;")));
			}
			if (mailInfoDTO.getTo() != null && !mailInfoDTO.getTo().isEmpty())
			{
				recepients.addAll(Arrays.asList(StringUtils.split(mailInfoDTO.getTo(), ",;")));
			}

			sendMail.postMail(recepients.toArray(new String[0]), mailInfoDTO.getMessage(), reportName);
		}
		catch (final Exception e30271)
		{
			log.error("E30271 : Exception in sending mail" + e30271);
		}
	}

	/**
	 * "postMail " is called here with the params "recipient" to whom mail has to be send, Text to be sent, "reportName " whose content will
	 * be an attachment, "fileName " which is extracted from the report Name.
	 */
	public void postMail(String[] recipient, String message, String reportName)
	{
		try
		{
			// Adding a provider that is already installed returns -1 and has no effect on later
			// sends.
			Security.addProvider(Security.getProvider("SunJSSE"));

			MailInfoDTO mailInfoDTO = EMailInformationParser.getMailInfoDTO();

			if (mailInfoDTO == null)
			{
				throw new Exception("Exception in Mail ");
			}

			Properties properties = new Properties();
			properties.put("mail.smtp.host", mailInfoDTO.getSMTPHost());
			// Enabling TLS,
			properties.put("mail.smtp.starttls.enable", "true");

			// Without a configured port, JavaMail uses its default SMTP port.
			if (mailInfoDTO.getSMTPPort() != null)
			{
				properties.put("mail.smtp.port", mailInfoDTO.getSMTPPort().toString());
			}

			// Sending the mail through mail session.
			Session session;
			if (mailInfoDTO.isAuthenticate())
			{
				properties.put("mail.smtp.auth", "true");
				AutentCorreo autentCorreo = new AutentCorreo(mailInfoDTO.getUserName(), mailInfoDTO.getPassword());
				// A new session is created on every call.
				session = Session.getInstance(properties, autentCorreo);
			}
			else
			{
				session = Session.getInstance(properties);
			}
			session.setDebug(mailInfoDTO.isDebug());

			Message msg = new MimeMessage(session);
			// The representation of an email address in an Internet mail.
			InternetAddress addressFrom = new InternetAddress(mailInfoDTO.getFrom());
			// Setting From address.
			msg.setFrom(addressFrom);

			// Retrieving the recipient addresses
			InternetAddress[] addressTo = new InternetAddress[recipient.length];
			for (int i = 0; i < recipient.length; i++)
			{
				// An invalid address throws AddressException, and no mail is sent at all.
				addressTo[i] = new InternetAddress(recipient[i]);
			}
			// Setting To address and subject.
			msg.setRecipients(Message.RecipientType.TO, addressTo);
			msg.setSubject(mailInfoDTO.getSubject());

			// In this part of code , the message body of the mail and report name as a attachment are built.
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(mailInfoDTO.getMessage());
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);
			messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(reportName);
			messageBodyPart.setDataHandler(new DataHandler(source));

			// Here Report Name is split and file Name is extracted.
			reportName = (reportName.substring(reportName.lastIndexOf(File.separator) + 1, reportName.length()));
			messageBodyPart.setFileName(reportName);
			multipart.addBodyPart(messageBodyPart);
			msg.setContent(multipart);

			// Failures are only logged; the caller gets no signal.
			Transport.send(msg);
		}
		catch (Exception e30272)
		{
			log.error("E30272 : Exception in sending mail" + e30272);
		}
	}
}
