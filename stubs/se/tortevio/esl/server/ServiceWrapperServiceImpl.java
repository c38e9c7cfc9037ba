package se.tortevio.esl.server;

import java.rmi.RemoteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.bootloader.Server;

/**
 * STAND-IN (stubs/) for the service wrapper that hosts the server: a restart shuts the server down the
 * way the wrapper's stop does, and the service manager that runs it starts it again.
 */
@Service("ServiceWrapperService")
public class ServiceWrapperServiceImpl implements ServiceWrapperService {

	private static final Logger log = LogManager.getLogger(ServiceWrapperServiceImpl.class);

	@Override
	public void restartService() {
		log.info("L45802 : Restart requested, shutting down for the service manager to start the server again.");
		// Shut down on a thread of its own, so the caller is not holding anything the shutdown waits for.
		new Thread(() -> {
			try {
				Server.shutdown(new String[0]);
			} catch (RemoteException e) {
				log.error("L45803 : Shutdown for restart failed.", e);
			}
		}, "ServiceRestart").start();
	}
}
