package se.tortevio.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in for the store's mail server: GreenMail's SMTP server on 127.0.0.1, which keeps every mail it
 * receives, and writes each one to a folder as N.eml. The server sends mail (mailed reports, EmailSender)
 * to the host and port of config/MailInfo.xml.
 *
 * <pre>java -cp target/classes:$(cat target/classpath.txt) se.tortevio.stubs.SmtpStandIn [port [folder]]</pre>
 *
 * Port 2525 and folder target/mail by default.
 */
public final class SmtpStandIn {

	private SmtpStandIn() {
	}

	/**
	 * Starts the SMTP server; a daemon thread writes each mail it receives into the folder.
	 */
	public static GreenMail start(int port, File folder) {
		GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		folder.mkdirs();
		Thread saver = new Thread(() -> {
			int saved = 0;
			while (true) {
				MimeMessage[] received;
				try {
					received = greenMail.getReceivedMessages();
				} catch (RuntimeException stopped) {
					return;
				}
				for (; saved < received.length; saved++) {
					try (OutputStream out = new FileOutputStream(new File(folder, (saved + 1) + ".eml"))) {
						received[saved].writeTo(out);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "SmtpStandIn");
		saver.setDaemon(true);
		saver.start();
		return greenMail;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
		File folder = new File(args.length > 1 ? args[1] : "target/mail");
		start(port, folder);
		System.out.println("SMTP stand-in on 127.0.0.1:" + port + ", mails in " + folder.getAbsolutePath());
		Thread.currentThread().join();
	}
}
