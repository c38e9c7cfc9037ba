/*
 * Opens one SSH session to a poster device at construction and then runs shell commands or opens
 * SFTP channels over that session until disconnect is called. The constructor reads the user name
 * and password from the system parameter bean and connects at once, so a connection failure
 * surfaces as a JSchException before any command can run. Each command call opens its own exec
 * channel, polls the output until the remote side closes the channel, logs what was read and the
 * exit status, and disconnects that channel in finally while the session stays open. Both command
 * methods store their channel in one shared field, so an instance runs one command at a time.
 */
package se.tortevio.poster;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.PosterConfigurationException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;

public class SSHConnectionExecuter {

    /** The log. */
    private static final Logger log = LogManager.getLogger(SSHConnectionExecuter.class);

    /**
     * The connected session, set by createSession and reused by every channel opened through this
     * instance.
     */
    private Session session;
    /**
     * Exec channel of the command being run; each command call overwrites it and disconnects it in
     * its finally block.
     */
    private Channel channel;

    /**
     *
     * constructor : create connection by given posterId
     *
     * @param posterId
     *            the poster id
     * @param ipAdress
     *            ip address of poster
     * @throws JSchException
     *             throw if the connection to the poster fails
     */
    public SSHConnectionExecuter(ValidESLBarcode posterId, String ipAdress) throws JSchException {

        // createSession already stores the session in the field before returning it, so this
        // assignment sets the same object.
        this.session = createSession(posterId, ipAdress);
    }

    /**
     *
     * disconnect
     *
     *
     */
    public void disconnect() {

        // Ends the session that every channel of this instance was opened on; the instance has no
        // way to reconnect afterwards.
        session.disconnect();
    }

    /**
     * create and connect a session to the poster
     *
     * @param posterId
     *            the poster id
     * @param ipAddress
     *            IP address
     * @return return session
     * @throws JSchException
     *             throw if the connection to the poster fails
     */
    private Session createSession(ValidESLBarcode posterId, String ipAddress) throws JSchException {

        // Credentials are read from the system parameters on each connection, so a changed poster
        // password is used by the next instance constructed.
        SystemParameterInternal systemParameter = getSystemParameter();

        String userName = systemParameter.getString(SystemParameters.POSTER_USERNAME);
        String password = systemParameter.getString(SystemParameters.POSTER_PASSWORD);

        JSch jSch = new JSch();
        session = jSch.getSession(userName, ipAddress);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        // Waits at most 1000 ms for the connection, after which JSch throws JSchException and the
        // constructor fails.
        session.connect(1000);

        return session;
    }

    /**
     * Gets the system parameter.
     *
     * @return the system parameter
     */
    private SystemParameterInternal getSystemParameter() {
        // The bean is looked up on every call, so exectueSudoCommand reads the password current at
        // that moment.
        SystemParameterInternal systemParameter = PricerApplicationContextHolder
                .getBean(SystemParameterInternal.class);
        return systemParameter;
    }

    /**
     * Opens an sftp channel on the session.
     *
     * @return the sftp channel
     * @throws JSchException
     *             throw if the channel cannot be opened
     */
    public ChannelSftp getSftpChannel() throws JSchException {
        // The channel is returned unconnected; the caller must connect it and disconnect it, since
        // this class keeps no reference to it.
        return (ChannelSftp) this.session.openChannel("sftp");
    }

    /**
     * execute SSH command
     *
     * @param command
     *            command to execute
     * @throws PosterConfigurationException
     *             throw if the connection to the poster fails
     */
    public void exectueCommand(String command) throws PosterConfigurationException {

        // Each read takes at most 1024 bytes, so longer output is logged as several debug entries.
        byte[] tmp = new byte[1024];

        try {

            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            // The remote command is given no stdin.
            channel.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err);

            // The stream is taken before connect so output produced right after the command starts
            // is not missed.
            InputStream in = channel.getInputStream();

            channel.connect();

            String readText = "";
            while (true) {
                // available() drains only bytes already received, so this inner loop never blocks;
                // a read returning -1 ends draining for this round.
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    if (i < 0)
                        break;
                    // Holds only the latest chunk and serves only the debug log.
                    readText = new String(tmp, 0, i);
                    log.debug("L90154 : return from shell: {}", readText);
                }
                // The loop ends only when the channel closes; draining first means the final
                // output is logged before the exit status, which is logged but never makes the
                // method fail.
                if (channel.isClosed()) {
                    log.debug("L90155 : exit-status: {}", channel.getExitStatus());
                    break;
                }
                try {
                    // Polling once a second means even a command that finishes instantly takes up
                    // to a second to return.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // An interrupt is logged and polling goes on until the channel closes.
                    log.error("L90156 : sleep has interupted", ex);
                }

            }
            log.debug("L90157 : execute ssh command DONE");

        } catch (JSchException | IOException ex) {
            log.error("L90174 : probelm with cnnction to the poster", ex);
            // Connection and I/O failures become a PosterConfigurationException; the cause is kept
            // only in the log.
            throw new PosterConfigurationException();
        } finally {
            if (channel != null) {
                // Only the channel is closed, so the session remains usable for later commands.
                channel.disconnect();
            }
        }

    }

    /**
     * execute sudo SSH command
     *
     * @param command
     *            command to execute
     * @throws PosterConfigurationException
     *             throw if the connection to the poster fails
     */
    public void exectueSudoCommand(String command) throws PosterConfigurationException {

        byte[] tmp = new byte[1024];

        try {

            // -S makes sudo read the password from stdin and -p '' gives it an empty prompt, so no
            // prompt text appears in the output.
            String password = getSystemParameter().getString(SystemParameters.POSTER_PASSWORD);

            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand("sudo -S -p '' " + command);

            // The stdin stream is obtained before connect so the password can be written as soon
            // as the channel opens.
            OutputStream out = channel.getOutputStream();

            ((ChannelExec) channel).setErrStream(System.err);

            InputStream in = channel.getInputStream();

            channel.connect();

            // sudo reads the password from stdin
            out.write(password.getBytes());
            // The newline ends the password line that sudo reads.
            out.write('\n');
            out.flush();
            // Closing stdin sends end of input, so the command run under sudo receives nothing
            // beyond the password line.
            out.close();

            String readText = "";
            while (true) {
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    if (i < 0)
                        break;
                    readText = new String(tmp, 0, i);
                    log.debug("L90175 : return from shell: {}", readText);
                }
                if (channel.isClosed()) {
                    log.debug("L90176 : exit-status: {}", channel.getExitStatus());
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    log.error("L90177 : sleep has interupted", ex);
                }
            }
            log.debug("L90178 : execute ssh command DONE");

        } catch (JSchException | IOException ex) {
            log.error("L90179 : probelm with cnnction to the poster", ex);
            throw new PosterConfigurationException();
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }

    }

}
