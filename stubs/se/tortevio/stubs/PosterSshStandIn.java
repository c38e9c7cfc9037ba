package se.tortevio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.scp.common.ScpTransferEventListener;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelDataReceiver;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the SSH side of a poster device, which the server reaches on port 22 of the
 * poster's IP address with POSTER_USERNAME and POSTER_PASSWORD: Apache MINA SSHD with SCP and
 * SFTP over a folder that stands for the poster's file system. Every command and every uploaded
 * file is appended to commands.log in that folder. sudo -S reads the password from the first line
 * of its input and refuses a wrong one; rm -r -f and cp act on the folder; other commands (tar,
 * the upgrade script, reboot) are only recorded.
 *
 * Start: java ... se.tortevio.stubs.PosterSshStandIn [address [port [folder [user password]]]]
 */
public final class PosterSshStandIn {

	private PosterSshStandIn() {
	}

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 22;
		Path folder = Paths.get(args.length > 2 ? args[2] : "stubs/poster");
		String user = args.length > 3 ? args[3] : "posteruser";
		String password = args.length > 4 ? args[4] : "<POSTER_PASSWORD>";
		start(address, port, folder, user, password);
		System.out.println("Poster SSH stand-in on " + address + ":" + port + ", file system " + folder.toAbsolutePath());
		Thread.currentThread().join();
	}

	public static SshServer start(String address, int port, Path folder, String user, String password) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		Files.createDirectories(root.resolve("tmp"));
		Files.createDirectories(root.resolve("etc/network"));

		SshServer server = SshServer.setUpDefaultServer();
		server.setHost(address);
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));

		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void closed(ServerSession session, String remoteHandle, Handle localHandle, Throwable thrown) throws IOException {
				if (localHandle instanceof FileHandle && ((FileHandle) localHandle).getOpenOptions().contains(StandardOpenOption.WRITE)) {
					record(root, "sftp put " + device(localHandle.getFile()) + " (" + Files.size(localHandle.getFile()) + " bytes)");
				}
			}
		});
		server.setSubsystemFactories(Collections.singletonList(sftp));

		server.setCommandFactory(new ScpCommandFactory.Builder()
				.addEventListener(new ScpTransferEventListener() {
					@Override
					public void endFileEvent(Session session, FileOperation op, Path file, long length,
							Set<PosixFilePermission> perms, Throwable thrown) throws IOException {
						record(root, "scp received " + device(file) + " (" + length + " bytes)");
					}
				})
				.withDelegate((channel, command) -> new PosterCommand(root, password, command))
				.build());
		server.start();
		return server;
	}

	/** The path as the poster sees it: SCP and SFTP work on the folder as the poster's root file system. */
	private static String device(Path file) {
		return file.toAbsolutePath().normalize().toString();
	}

	private static synchronized void record(Path root, String line) throws IOException {
		Files.write(root.resolve("commands.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * One command line run on the poster. sudo takes its input as it arrives, since the server
	 * closes the channel right after it has sent the password.
	 */
	private static final class PosterCommand implements Command, ChannelDataReceiver {
		private static final String SUDO = "sudo -S -p '' ";
		private final Path root;
		private final String password;
		private final String command;
		private final ByteArrayOutputStream input = new ByteArrayOutputStream();
		private OutputStream error;
		private ExitCallback exit;
		private boolean done;

		PosterCommand(Path root, String password, String command) {
			this.root = root;
			this.password = password;
			this.command = command;
		}

		@Override
		public void start(ChannelSession channel, Environment environment) throws IOException {
			if (command.startsWith(SUDO)) {
				channel.setDataReceiver(this);
			} else {
				record(root, command);
				exit.onExit(run(command));
			}
		}

		@Override
		public int data(ChannelSession channel, byte[] buffer, int start, int length) throws IOException {
			input.write(buffer, start, length);
			String text = new String(input.toByteArray(), StandardCharsets.UTF_8);
			if (!done && text.contains("\n")) {
				done = true;
				String sudoCommand = command.substring(SUDO.length());
				// One wrong password ends the command with status 1, whereas sudo by default
				// allows three attempts before it gives up.
				if (password.equals(text.substring(0, text.indexOf('\n')))) {
					record(root, "sudo " + sudoCommand);
					exit.onExit(run(sudoCommand));
				} else {
					record(root, "sudo refused: " + sudoCommand);
					error.write("Sorry, try again.\n".getBytes(StandardCharsets.UTF_8));
					error.flush();
					exit.onExit(1);
				}
			}
			return length;
		}

		private int run(String line) {
			// Words are split on whitespace alone, with no quoting, globbing or operators such as
			// ; and &&, unlike a shell, so a quoted path with spaces matches neither the rm nor
			// the cp form and is only recorded.
			List<String> words = Arrays.asList(line.trim().split("\\s+"));
			try {
				// Only the three separate flags match, so rm -rf or a second path is recorded but
				// deletes nothing, unlike rm, which takes combined flags and several paths.
				if (words.size() == 4 && words.subList(0, 3).equals(Arrays.asList("rm", "-r", "-f"))) {
					FileUtils.deleteQuietly(file(words.get(3)).toFile());
				} else if (words.size() == 3 && words.get(0).equals("cp")) {
					Path target = file(words.get(2));
					if (Files.isDirectory(target)) {
						target = target.resolve(file(words.get(1)).getFileName());
					}
					// A directory as source yields just an empty directory, as Files.copy copies
					// none of its entries, whereas cp without -r skips it and fails.
					Files.copy(file(words.get(1)), target, StandardCopyOption.REPLACE_EXISTING);
				}
				return 0;
			} catch (IOException e) {
				return 1;
			}
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			this.exit = callback;
		}

		@Override
		public void setErrorStream(OutputStream error) {
			this.error = error;
		}

		@Override
		public void setInputStream(InputStream in) {
		}

		@Override
		public void setOutputStream(OutputStream out) {
		}

		@Override
		public void destroy(ChannelSession channel) {
		}

		@Override
		public void close() {
		}

		/** A path of the poster inside the folder; one that leaves it is refused. */
		private Path file(String devicePath) throws IOException {
			Path file = root.resolve(devicePath.replaceFirst("^/+", "")).normalize();
			if (!file.startsWith(root)) {
				throw new IOException("outside the poster's file system: " + devicePath);
			}
			return file;
		}
	}
}
