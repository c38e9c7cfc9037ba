package se.tortevio.stubs;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the back office's FTP server that the text-file adaptor downloads data files from
 * in FTP mode (SCANMETHOD 1): Apache FtpServer serving one folder (stubs/ftp) to one user,
 * who may read and delete, as the adaptor deletes each file it has fetched.
 *
 * Start: java ... se.tortevio.stubs.FtpStandIn [port [folder [user password]]]
 */
public final class FtpStandIn {

	private FtpStandIn() {
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 41602;
		File folder = new File(args.length > 1 ? args[1] : "stubs/ftp");
		start(port, folder, args.length > 2 ? args[2] : "backoffice", args.length > 3 ? args[3] : "backoffice-pw");
		System.out.println("FTP stand-in on ftp://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
	}

	public static FtpServer start(int port, File folder, String user, String password) throws FtpException {
		folder.mkdirs();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);

		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(folder.getAbsolutePath());
		account.setAuthorities(Collections.singletonList(new WritePermission()));
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		userManager.save(account);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(userManager);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}
}
