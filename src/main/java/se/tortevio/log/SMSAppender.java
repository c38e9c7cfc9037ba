/*
 * Sends accepted Log4j events as emails to an SMS gateway mail address. The plain-text body lists
 * the gateway API id, user, password, destination number, an optional sender and the message text
 * as key:value lines. The constructor stores the plugin attributes, reports blank ones to the
 * appender's error handler and builds a JavaMail session for the SMTP host. append drops an event
 * whose message equals the one before it. sendSMS then builds the body through getMessageBody,
 * formatMessage and deriveTextMessage, and sends it with or without an SMTP login depending on the
 * authentication attribute.
 */
package se.tortevio.log;

import java.io.Serializable;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Plugin(name = "SMSAppender", category = "Core", elementType = "appender", printObject = true)
public final class SMSAppender extends AbstractAppender {

    /**
     * Snapshot of the last event seen, whether or not it was sent. It is null until the first
     * event, so the first event skips the duplicate check and is sent.
     */
    private LogEvent prevoiusloggingEvent;

    private final Properties properties = new Properties();
    private String smtpHost;
    private String smtpUser;
    private String smtpPassword;
    private String smtpMailFrom;
    private String toNumber;

    private String clickatellApiId;
    private String clickatellUsername;
    private String clickatellPassword;
    private String clickatellMailTo;

    private String messageFrom;
    private String authentication;


    /**
     * Maximum text length; 0 or a negative value turns truncation off in deriveTextMessage.
     */
    private int messageLength = 0;

    private Session session;

    /**
     * Every field is assigned before validateParameters reads them, and initializeParameters runs
     * last because it needs smtpHost and authentication.
     */
    public SMSAppender(String name, Filter filter, Layout<? extends Serializable> layout, final boolean ignoreExceptions, String smtpHost,
                       String smtpUser, String smtpPassword, String smtpMailFrom, String toNumber, String clickatellApiId, String clickatellUsername,
                       String clickatellPassword, String clickatellMailTo, String messageFrom, String authentication, int messageLength) {
        super(name, filter, layout, ignoreExceptions);
        this.smtpHost = smtpHost;
        this.smtpUser = smtpUser;
        this.smtpPassword = smtpPassword;
        this.smtpMailFrom = smtpMailFrom;
        this.toNumber = toNumber;
        this.clickatellApiId = clickatellApiId;
        this.clickatellUsername = clickatellUsername;
        this.clickatellPassword = clickatellPassword;
        this.clickatellMailTo = clickatellMailTo;
        this.messageFrom = messageFrom;
        this.authentication = authentication;


        this.messageLength = messageLength;
        validateParameters();

        initializeParameters();
    }

    /**
     * Any authentication value other than a case-insensitive "true" sets mail.smtp.auth to false.
     * A null authentication throws NullPointerException here.
     */
    private void initializeParameters() {
        properties.put("mail.smtp.host", this.smtpHost);
        session = Session.getInstance(properties);

        if (authentication.equalsIgnoreCase("true")) {
            properties.put("mail.smtp.auth", "true");

        } else {
            properties.put("mail.smtp.auth", "false");

        }
        session.setDebug(false);
    }

    /**
     * A blank value is only reported to the error handler, and construction goes on. A null value
     * throws NullPointerException from trim(). messageFrom, authentication and messageLength are
     * not checked.
     */
    private void validateParameters() {
        if (smtpHost.trim().length() == 0) {
            getHandler().error("Problem in the SMTP HOST: ");
        }
        if (smtpMailFrom.trim().length() == 0) {
            getHandler().error("Problem in the SMTP Mail From Address: ");
        }

        if (smtpUser.trim().length() == 0) {
            getHandler().error("Problem in the SMTP User: ");
        }
        if (smtpPassword.trim().length() == 0) {
            getHandler().error("Problem in the SMTP Password: ");
        }
        if (toNumber.trim().length() == 0) {
            getHandler().error("Problem in the Number: ");
        }
        if (clickatellApiId.trim().length() == 0) {
            getHandler().error("Problem in Clickatell API ID: ");
        }
        if (clickatellUsername.trim().length() == 0) {
            getHandler().error("Problem in Clickatell Username: ");
        }
        if (clickatellPassword.trim().length() == 0) {
            getHandler().error("Problem in Clickatell Password: ");
        }
        if (clickatellMailTo.trim().length() == 0) {
            getHandler().error("Problem in Clickatell Mail to: ");
        }

    }

    /**
     * Only consecutive duplicates are dropped, because the previous event is replaced on every
     * call. For messages A, A, B, A the gateway gets A, B, A.
     */
    @Override
    public void append(LogEvent event) {
        if (prevoiusloggingEvent != null) {
            boolean validateMessage = validateMessage(event);
            if (validateMessage) {
                this.sendSMS(event);
            }
        } else {
            this.sendSMS(event);
        }
        // toImmutable keeps a copy that stays valid after Log4j reuses a mutable event object.
        prevoiusloggingEvent = event.toImmutable();

    }

    /**
     * The mail goes to the gateway's address, not to the phone number; the number travels inside
     * the body. The sender is shown with the display name "Log Alerts".
     */
    private void sendSMS(LogEvent loggingEvent) {
        try {
            Message message = new MimeMessage(session);
            InternetAddress from = new InternetAddress(smtpMailFrom, "Log Alerts");
            message.setFrom(from);
            InternetAddress to = new InternetAddress(clickatellMailTo);

            message.setRecipient(Message.RecipientType.TO, to);

            // The body uses the message's formatted text, not the configured layout.
            String text = getMessageBody(loggingEvent.getMessage().getFormattedMessage());

            message.setText(text);

            // With authentication the transport logs in explicitly and is closed in finally even
            // if sending fails. Otherwise Transport.send connects using the session properties
            // alone.
            if (authentication.equalsIgnoreCase("true")) {
                Transport transport = session.getTransport("smtp");
                try {
                    transport.connect(smtpHost, smtpUser, smtpPassword);
                    transport.sendMessage(message, new Address[] { to });
                } finally {
                    transport.close();
                }
            } else {
                Transport.send(message);
            }

        } catch (Exception e) {
            // failures to send are silently ignored
        }
    }

    /**
     * A string longer than the limit is cut to messageLength - 1 characters. For example, with
     * messageLength 10 a 15-character text becomes its first 9 characters, while a 10-character
     * text is left unchanged.
     */
    private String deriveTextMessage(String string) {
        if (messageLength > 0 && string.length() > messageLength) {
            return string.substring(0, messageLength - 1);
        }
        return string;
    }

    /**
     * The from line and the fixed req_feat line are added together, and only when messageFrom is
     * set. The text line comes last.
     */
    private String getMessageBody(String message) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("api_id:").append(this.clickatellApiId).append("\n");
        stringBuilder.append("user:").append(this.clickatellUsername).append("\n");
        stringBuilder.append("password:").append(this.clickatellPassword).append("\n");
        stringBuilder.append("to:").append(this.toNumber).append("\n");
        if (this.messageFrom != null) {
            stringBuilder.append("from:").append(this.messageFrom).append("\n");
            stringBuilder.append("req_feat:16\n");
        }

        stringBuilder.append("text:").append(formatMessage(message)).append("\n");
        return stringBuilder.toString();
    }

    /**
     * Returns true when the two messages differ, ignoring case. It compares Message.toString()
     * values, not the formatted text that is actually sent.
     */
    private boolean validateMessage(LogEvent loggingEvent) {
        String currentMessage = loggingEvent.getMessage().toString();
        String prevoiusMessage = prevoiusloggingEvent.getMessage().toString();
        return !currentMessage.equalsIgnoreCase(prevoiusMessage);
    }

    /**
     * Drops everything up to and including the first colon. "DB: down" becomes " down", with the
     * leading space kept. Text with no colon stays whole, because indexOf gives -1 and the
     * substring then starts at 0.
     */
    private String formatMessage(String message) {
        message = message.substring(message.indexOf(":") + 1);
        message = deriveTextMessage(message);
        return message;
    }

    /**
     * Uses a default PatternLayout when none is configured and always sets ignoreExceptions to
     * true. A missing messageLength attribute arrives as 0, which turns truncation off.
     */
    @PluginFactory
    public static SMSAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Filter") Filter filter, @PluginAttribute("clickatellApiId") String clickatellApiId,
            @PluginAttribute("clickatellUsername") String clickatellUsername, @PluginAttribute("clickatellPassword") String clickatellPassword,
            @PluginAttribute("clickatellMailTo") String clickatellMailTo, @PluginAttribute("toNumber") String toNumber,
            @PluginAttribute("smtpHost") String smtpHost, @PluginAttribute("smtpUser") String smtpUser,
            @PluginAttribute("smtpPassword") String smtpPassword, @PluginAttribute("smtpMailFrom") String smtpMailFrom,
            @PluginAttribute("authentication") String authentication, @PluginAttribute("messageFrom") String messageFrom,
            @PluginAttribute("messageLength") int messageLength) {
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        return new SMSAppender(name, filter, layout, true, smtpHost, smtpUser, smtpPassword, smtpMailFrom, toNumber, clickatellApiId, clickatellUsername,
                clickatellPassword, clickatellMailTo, messageFrom, authentication, messageLength);
    }

}
