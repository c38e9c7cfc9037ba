/*
 * Manages stored poster records and acts on the poster devices themselves. PosterConfiguration
 * rows are read and written through the DAO, and each poster's status is derived from its label
 * and ESL state, raising alerts through the alert service. Reboot, network and firmware changes
 * open SSH sessions to the poster's stored IP address with the username and password system
 * parameters, piping the password to sudo on stdin. Updates and deletions bump
 * PosterTimestampCache entries, which the isPoster...ChangedSinceTime queries read back.
 * updatePoster may run a firmware upgrade synchronously before merging, skipped while isUpgrading
 * is set.
 */
package se.tortevio.poster;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.PosterConfigurationException;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterNetworkConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterStatus;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.infrastructure.basestationframecommunication.FindNewFirmwareVersion;
import se.tortevio.jpa.dao.poster.PosterConfigurationDAO;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.enums.WLanType;

@Service("PosterConfigurationService")
public class PosterConfigurationServiceImpl implements PosterConfigurationServiceInternal {

	private static final Logger log = LogManager.getLogger(PosterConfigurationServiceImpl.class);

	private final PosterConfigurationDAO posterConfigurationDAO;
	private final PricerLabelValidationService validationService;
	private final ServerAlertServiceInternal alertService;
	private final PricerLabelServiceInternal plBoundry;
	private final SystemParameterInternal systemParameter;
	/**
	 * Set before a firmware upgrade starts and cleared in its finally block; while true,
	 * upgradePosterVersion starts no further upgrade.
	 */
	private volatile boolean isUpgrading = false;

	@Autowired
	public PosterConfigurationServiceImpl(PosterConfigurationDAO posterConfigurationDAO, 
			PricerLabelValidationService validationService, ServerAlertServiceInternal alertService,
			PricerLabelServiceInternal plBoundry, SystemParameterInternal systemParameter) {

		this.posterConfigurationDAO = posterConfigurationDAO;
		this.validationService = validationService;
		this.alertService = alertService;
		this.plBoundry = plBoundry;
		this.systemParameter = systemParameter;
	}

	@Override
	public PosterConfiguration getPosterConfiguration(ValidESLBarcode hwid) {
		// Returns the stored row as is; unlike the barcode overload, it does not refresh the
		// status from the ESL.
		return posterConfigurationDAO.getPoster(hwid);
	}

	@Override
	public PosterConfiguration getPosterConfiguration(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException {
		// A malformed barcode raises InvalidBarcodeException here; a null result skips the status
		// refresh and is returned as null.
		ValidESLBarcode validESLBarcode = new ValidESLBarcode(barcode);
		PosterConfiguration posterConfiguration = getPosterConfiguration(validESLBarcode);

		if (posterConfiguration != null) {
			updatePosterStatus(posterConfiguration);
		}

		return posterConfiguration;
	}

	@Override
	public List<PosterConfiguration> getAllPosterConfigurations() {
		List<PosterConfiguration> posters = posterConfigurationDAO.getPosters();
		// First pass: each poster gets FAILED or CONNECTED from its label state alone, which
		// stands if the refinement below throws.
		for (PosterConfiguration poster : posters) {
			ValidESLBarcode posterBarcode = poster.getHwid();
			PricerLabel posterLabel = plBoundry.getPricerLabel(posterBarcode);
			PosterStatus posterStatus = posterLabel.getPlState() == ESLState.FAILED
					? PosterStatus.FAILED
					: PosterStatus.CONNECTED;
			poster.setStatus(posterStatus);
		}

		// The copy holds the same PosterConfiguration objects, so statuses set in the first loop
		// carry into the second pass and the returned list.
		List<PosterConfiguration> allPosterConfigurations = new ArrayList<PosterConfiguration>(posters);
		for (PosterConfiguration pc : allPosterConfigurations) {
			try {
				updatePosterStatus(pc);
			} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
				// the status from the label state is kept
			}
		}
		return allPosterConfigurations;
	}

	/**
	 * Maps the ESL found for the poster's barcode to a status: no ESL or WAITING_FOR_UPDATE or any
	 * unlisted state gives DISCOVERED, OK gives CONNECTED, FAILED and ROAMING give FAILED.
	 */
	private void updatePosterStatus(PosterConfiguration posterConfiguration) throws InvalidBarcodeException, UnknownDeviceTypeException {
		ESL poster = plBoundry.getESL(new ESLBarcode(posterConfiguration.getHwid().getBarcode()));

		if (poster == null) {
			posterConfiguration.setStatus(PosterStatus.DISCOVERED);
			return;
		}

		// The OK-severity alert with the poster-failed message key is passed to addOrRemoveAlert
		// only in the OK case; other states leave alerts untouched.
		ServerAlert alert = new ServerAlert(AlertSeverity.OK, AlertName.Poster, false, "alert.message.poster.failed", poster.getBarcode());
		switch (poster.getState()) {
		case OK:
			posterConfiguration.setStatus(PosterStatus.CONNECTED);
			alertService.addOrRemoveAlert(alert);
			break;
		case FAILED:
		case ROAMING:
			posterConfiguration.setStatus(PosterStatus.FAILED);
			break;
		case WAITING_FOR_UPDATE:
			posterConfiguration.setStatus(PosterStatus.DISCOVERED);
			break;
		default:
			posterConfiguration.setStatus(PosterStatus.DISCOVERED);
		}
	}

	@Override
	@Transactional
	public void createPosterConfiguration(ESLBarcode barcode, String ipAddress,String posterVersion)
			throws PricerDBException, InvalidBarcodeException, UnknownDeviceTypeException {
		ValidESLBarcode validESLBarcode = new ValidESLBarcode(barcode);
		// Device type is checked before anything is persisted, so an unknown type writes no row
		// and raises no alert.
		if (!validationService.validateDeviceType(validESLBarcode)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + validESLBarcode.getPLId());
		}

		createPoster(new PosterConfiguration(validESLBarcode.getBarcode(), ipAddress,posterVersion));
		alertService.addOrRemoveAlert(new ServerAlert(AlertSeverity.INFO, AlertName.Poster, true, "alert.message.poster.found", barcode.getBarcode()));
	}

	@Override
	@Transactional
	public void createPoster(PosterConfiguration posterConfiguration) throws PricerDBException {
		posterConfigurationDAO.persist(posterConfiguration, true);
	}

	@Override
	@Transactional
	public void updatePoster(PosterConfiguration posterConfiguration, boolean updateLastContact) {
		// Timestamps go to PosterTimestampCache before the merge; the config-change stamp is what
		// isPosterConfigChangedSinceTime compares against.
		if(updateLastContact) {
			PosterTimestampCache.updateLastContact(posterConfiguration.getHwid(), posterConfiguration.getLastContact());
		}
		if (posterConfiguration.isPosterReloadNeeded()) {
			PosterTimestampCache.updateConfigChangeTimestamp(posterConfiguration.getHwid());
		}
		
		// If the poster reports an unknown version, we read it from the database.
		if(posterConfiguration.getPosterVersion()!=null && posterConfiguration.getPosterVersion().equalsIgnoreCase("unknown")){
			posterConfiguration.setPosterVersion(getPosterConfiguration(posterConfiguration.getHwid()).getPosterVersion());
		}
		// Runs before merge, so any firmware upgrade over SSH finishes before the row is written;
		// its checked exceptions are caught and logged inside.
		upgradePosterVersion(posterConfiguration);
		posterConfigurationDAO.merge(posterConfiguration);
	}

	@Override
	@Transactional
	public void deletePoster(ValidESLBarcode hwid) throws PricerDBException {
		PosterConfiguration posterConfiguration = getPosterConfiguration(hwid);
		posterConfigurationDAO.remove(posterConfiguration);
		// Bumping the config-change stamp after removal lets polling posters see the deletion
		// through isPosterConfigChangedSinceTime.
		PosterTimestampCache.updateConfigChangeTimestamp(hwid);
	}

	@Override
	public void rebootPoster(ValidESLBarcode hwid)
			throws PosterConfigurationException {

		try {
			// This RuntimeException is not among the caught types, so it propagates as is instead
			// of becoming a PosterConfigurationException.
			if (!validationService.validateDeviceType(hwid)) {
				throw new RuntimeException("Unknown device type, should never happen");
			}

			log.info("L52231 : {} Rebooting poster.", hwid);

			String userName = systemParameter.getString(SystemParameters.POSTER_USERNAME);
			String password = systemParameter.getString(SystemParameters.POSTER_PASSWORD);

			PosterConfiguration pc = getPosterConfiguration(hwid);

			JSch jSch = new JSch();

			Session session = jSch.getSession(userName, pc.getIpAddress());
			session.setPassword(password);

			// this avoid host key checking
			session.setConfig("StrictHostKeyChecking", "no");
			// JSch takes this timeout in milliseconds, so an unreachable poster fails after about
			// one second with a JSchException.
			session.connect(1000);

			// run cmd
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			// sudo -S reads the password from stdin and -p '' suppresses its prompt, which is why
			// the password and a newline are written after connecting.
			channel.setCommand("sudo -S -p '' reboot");

			OutputStream out = channel.getOutputStream();

			channel.connect();

			out.write(password.getBytes());
			out.write('\n');
			out.flush();
			out.close();

			// No exit status is read; the method returns once the password has been sent.
			channel.disconnect();

			session.disconnect();

		} catch (JSchException | IOException ex) {
			log.error("L52229 : Error connecting to poster.", ex);
			throw new PosterConfigurationException();
		}
	}

	@Override
	public void configureNetwork(ValidESLBarcode hwid,
			PosterNetworkConfiguration pnc) throws PosterConfigurationException {

		try {
			if (!validationService.validateDeviceType(hwid)) {
				throw new RuntimeException("Unknown device type, should never happen");
			}
			log.info("L52232 : {} Updating network configuration for poster.", hwid);

			String userName = systemParameter.getString(SystemParameters.POSTER_USERNAME);
			String password = systemParameter.getString(SystemParameters.POSTER_PASSWORD);

			PosterConfiguration pc = getPosterConfiguration(hwid);

			String data = "";
			
			// Wireless takes precedence over DHCP: a wireless DHCP setup goes through
			// setWirelessSettings, a wired DHCP one uses interfaces.dhcp unchanged, and a wired
			// static one fills the static template.
			if (pnc.isWireless()) {
				data = setWirelessSettings(pnc);
			} else if (pnc.isDhcp()) {
				data = getStream("/se/tortevio/poster/network/interfaces.dhcp");
			} else {
				data = getStream("/se/tortevio/poster/network/interfaces.static");
				data = setStaticIP(data, pnc);
			}
			
			// An empty result means setStaticIP rejected the address or netmask, so no SSH session
			// is opened and the caller gets no error.
			if (data.isEmpty()) {
				return;
			}

			JSch jSch = new JSch();
			// open ssh session
			Session session = jSch.getSession(userName,	pc.getIpAddress());
			session.setPassword(password);

			// this avoid host key checking
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(1000);

			// upload interfaces file
			String command = "scp -p -t /tmp/interfaces";

			// run cmd
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			// scp -t puts the remote scp into sink mode, which expects a header, the content and a
			// trailing zero byte, answering each with an ack byte read by checkAck.
			channel.setCommand(command);

			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();

			channel.connect();

			// A nonzero ack ends the method before the copy and reboot, without raising
			// PosterConfigurationException.
			if (checkAck(in) != 0) {
				return;
			}
			// The scp header gives file mode 0644, the content length and the target name
			// interfaces.
			command = "C0644 " + data.length() + " interfaces\n";

			out.write(command.getBytes());
			out.flush();
			
			if (checkAck(in) != 0) {
				return;
			}
			
			IOUtils.write(data, out);  // write interfaces file content
			// The zero byte marks the end of the file content for the remote scp.
			out.write(0);
			
			out.flush();
			if (checkAck(in) != 0) {
				return;
			}
			out.close();
			in.close();
			channel.disconnect();

			channel = (ChannelExec) session.openChannel("exec");
			// The upload lands in /tmp, and only this sudo cp places it in /etc/network, with the
			// password fed on stdin as in rebootPoster.
			channel.setCommand("sudo -S -p '' cp /tmp/interfaces /etc/network");
			out = channel.getOutputStream();

			channel.connect();
			out.write(password.getBytes());
			out.write('\n');
			out.flush();
			out.close();

			channel.disconnect();
			
			channel = (ChannelExec) session.openChannel("exec");
			// The reboot comes after the copy so the poster restarts with the new interfaces file.
			channel.setCommand("sudo -S -p '' reboot");
			
			out = channel.getOutputStream();

			channel.connect();
			out.write(password.getBytes());
			out.write('\n');
			out.flush();
			out.close();

			channel.disconnect();
			session.disconnect();
		} catch (JSchException | IOException ex) {
			log.error("L52230 : Error connecting to poster.", ex);
			throw new PosterConfigurationException();
		}
	}

	private String getStream(final String fileName) throws IOException {
		// The path is absolute on the classpath; the loaded templates carry ${...} placeholders
		// that the setters below replace.
		final InputStream is = PosterConfigurationServiceImpl.class.getResourceAsStream(fileName);
		return IOUtils.toString(is, "UTF-8");
	}

	private String setWirelessSettings(PosterNetworkConfiguration pnc) throws IOException {
		String data = "";
		// Six templates are chosen by WLAN type and DHCP flag; any type other than WPA or WPA_ENT
		// falls through to the WEP templates.
		if (pnc.getWlanType() == WLanType.WPA) {
			if(pnc.isDhcp()) {
				data = getStream("/se/tortevio/poster/network/interfaces.wpa");
			} else {
				data = getStream("/se/tortevio/poster/network/interfaces.wpastatic");
				// If setStaticIP returns an empty string, the later replacements find nothing, so
				// the empty string reaches configureNetwork and stops it.
				data = setStaticIP(data, pnc);
			}
		} else if (pnc.getWlanType() == WLanType.WPA_ENT) {
			if(pnc.isDhcp()) {
				data = getStream("/se/tortevio/poster/network/interfaces.wpaent");
			} else {
				data = getStream("/se/tortevio/poster/network/interfaces.wpaentstatic");
				data = setStaticIP(data, pnc);
			}
			// Only the WPA enterprise templates get an identity; quoteReplacement keeps $ and \ in
			// the value literal.
			data=data.replaceAll("\\$\\{identity\\}", Matcher.quoteReplacement(pnc.getIdentity()));
		} else { // WEP
			if(pnc.isDhcp()) {
				data = getStream("/se/tortevio/poster/network/interfaces.wep");
			} else {
				data = getStream("/se/tortevio/poster/network/interfaces.wepstatic");
				data = setStaticIP(data, pnc);
			}
		}
		data=data.replaceAll("\\$\\{network-name\\}", Matcher.quoteReplacement(pnc.getNetworkName()));
		data = data.replaceAll("\\$\\{pre-shared-key\\}", Matcher.quoteReplacement(pnc.getPreSharedKey()));
		// With an empty key, every wireless-key occurrence gets a leading #, commenting out that
		// line.
		if (pnc.getPreSharedKey().length()==0) {
			data = data.replaceAll("wireless-key", "#wireless-key");
		}
		return data;
	}

	private String setStaticIP(String data, PosterNetworkConfiguration pnc) {
		if (pnc.getIpAddress().length()<7) {
			return "";
		}
		if (pnc.getNetmask().length()<7) {
			return "";
		}
		data = data.replaceAll("\\$\\{address\\}", pnc.getIpAddress());
		data = data.replaceAll("\\$\\{netmask\\}", pnc.getNetmask());
		data = data.replaceAll("\\$\\{gateway\\}", pnc.getGateway());
		// Placeholders are substituted even when empty, then the eight-space-indented option line
		// is commented out, e.g. an empty gateway leaves "#        gateway" in the file.
		if (pnc.getGateway().length()==0) {
			data = data.replaceAll("        gateway", "#        gateway");
		}
		data = data.replaceAll("\\$\\{dns-nameservers\\}", pnc.getDnsNameServers());
		if (pnc.getDnsNameServers().length()==0) {
			data = data.replaceAll("        dns-nameservers", "#        dns-nameservers");
		}

		return data;
	}

	int checkAck(InputStream in) throws IOException {
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		if (b == 0) {
			return b;
		}
		if (b == -1) {
			return b;
		}

		// For error codes the remote sends a text message ending in a newline; it is read out and
		// logged before the code is returned.
		if (b == 1 || b == 2) {
			StringBuilder sb = new StringBuilder();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n' && c != -1);
			
			log.error("L52233 : Error connecting to poster. {}", sb.toString());
		}

		return b;
	}

	/**
	 * With no version reported, a barcode containing neither "A" nor "B" is looked up as "0.1";
	 * otherwise null is returned and no upgrade follows.
	 */
	private String checkPosterVersion(String posterVersion,ValidESLBarcode posterId) {
		FindNewFirmwareVersion ffv = new FindNewFirmwareVersion(
                                new PricePosterFileFilter());
		if (posterVersion!=null){
			return ffv.searchDistributionPackage(posterVersion);
		}
		else{
			// no version was sent.
			if(!posterId.getBarcode().contains("A") && !posterId.getBarcode().contains("B")){
				return ffv.searchDistributionPackage("0.1");
			}
		}				
		return null;
	}
	
	private void upgradePosterVersion(PosterConfiguration pc) {
		String fileName=checkPosterVersion(pc.getPosterVersion(),pc.getHwid());
			// A call arriving while an upgrade is running skips it instead of starting a second
			// one.
			if (fileName!= null && !isUpgrading){
				isUpgrading = true;
				upgradePosterFWVersion(pc.getHwid(),fileName);
		  	}
	}
	
	
	/**
	 * Runs in order over one SSH executor: clear /tmp/upgrade, recreate it and upload the package
	 * by SFTP, unpack it with tar, then run upgradeScript.sh and reboot via sudo. Failures are
	 * logged, not thrown; finally always clears isUpgrading and disconnects.
	 */
	private void upgradePosterFWVersion(ValidESLBarcode posterId, String fileName){
		SSHConnectionExecuter executer = null;
		try {
			log.info("L90153 : {} Updating firmware for poster.", posterId);
			PosterConfiguration pc = getPosterConfiguration(posterId);
			if (pc == null) {
				return;
			}
			executer = new SSHConnectionExecuter(posterId,pc.getIpAddress()); 
		
			String command;
			//clean old files 
			command = "rm -r -f /tmp/upgrade";
			executer.exectueCommand(command);
			
			// prepare env to upgrade 
			ChannelSftp channelsftp = executer.getSftpChannel();
			channelsftp.connect();
			channelsftp.mkdir("/tmp/upgrade");
			channelsftp.cd("/tmp/upgrade");
			
			// send the firmware file
			File fwFile = new File(fileName);
			// Only the file name is kept remotely, so the package lands as /tmp/upgrade/<name>,
			// the path the tar command unpacks.
			channelsftp.put(new FileInputStream(fwFile), fwFile.getName());
			channelsftp.disconnect();
			
			// unpack it 
			command = "tar -C /tmp/upgrade/ -xzvf /tmp/upgrade/"+fwFile.getName();
			executer.exectueCommand(command);
			
			// run the upgrade script, then reboot
			command = "/tmp/upgrade/upgradeScript.sh";
			executer.exectueSudoCommand(command);
			command = "reboot";
			executer.exectueSudoCommand(command);
		} catch (JSchException | SftpException | PosterConfigurationException ex) {
			log.error("L90180 : probelm with cnnction to the poster",ex);
		} catch (FileNotFoundException ex) {
			log.error("L90181 : probelm with firmware file reading: ",ex);
		} finally {
			isUpgrading = false;
			 if(executer!=null){
				 executer.disconnect();
			 }
		}
	}

	@Override
	public boolean isPosterConfigChangedSinceTime(String posterId, long time) throws RemoteException {
		try {
			// Malformed barcodes and unknown device types both reach the remote caller as
			// RemoteException carrying only the message.
			ValidESLBarcode valid = new ValidESLBarcode(posterId);
			if (!validationService.validateDeviceType(valid)) {
				throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
			}
			return PosterTimestampCache.isConfigChanged(valid, time);
		} catch (InvalidBarcodeException | UnknownDeviceTypeException ex) {
			throw new RemoteException(ex.getMessage());
		} 
	}

	@Override
	public boolean isPosterItemsChangedSinceTime(String posterId, long time) throws RemoteException {
		try {
			// No device-type validation here; only a malformed barcode raises RemoteException.
			return PosterTimestampCache.isItemsChanged(new ValidESLBarcode(posterId), time);
		} catch (InvalidBarcodeException ex) {
			throw new RemoteException(ex.getMessage());
		}
	}

	@Override
	public boolean isPosterTemplateChangedSinceTime(Integer templateId, long time) throws RemoteException {
		// Keyed by template id rather than poster, so any poster can ask whether a template
		// changed after time.
		return PosterTimestampCache.isTemplateChanged(templateId, time);
	}
}
