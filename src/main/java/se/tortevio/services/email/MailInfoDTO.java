/*
 * Plain Lombok holder for SMTP server, credential, sender, recipient and message settings, with a
 * getter and setter for each field.
 */
package se.tortevio.services.email;

import lombok.Data;

/**
 * The mail settings read from MailInfo.xml by EMailInformationParser.
 */
@Data
public class MailInfoDTO {

	private String SMTPHost;
	private Integer SMTPPort;
	private String userName;
	private String password;
	private boolean authenticate;
	private String from;
	private String to;
	private boolean debug;
	private String subject;
	private String message;
}
