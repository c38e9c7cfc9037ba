package se.tortevio.infrastructure.basestation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility function for managing all serial port resources used with a PL-Frame
 * Transmission service.
 * 
 */
public class SerialPortManager {

	private static final Logger log = LogManager.getLogger(SerialPortManager.class);

	/**
	 * Keyed by port address, so registering a second port with the same address replaces the
	 * first, and only the last one registered is closed by closeAll.
	 */
	private static Map<String, SerialPort> ports = new HashMap<String, SerialPort>();

	/**
	 * Registers a shutdown hook for the JVM such that all opened serial ports
	 * within the scope of the Infrastructure module are properly closed upon
	 * application termination.
	 */
	public static void init() {
		// Each call adds another hook, so calling init more than once closes every registered port
		// more than once at shutdown.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				closeAll();
			}
		});
	}

	/**
	 * Registers a serial port with the framework
	 * 
	 * @param port Port which must be closed on system termination
	 */
	public static void registerPort(SerialPort port) {
		ports.put(port.getAddress(), port);
	}

	/**
	 * Releases a serial port so it's state is no longer monitored by the
	 * framework
	 * 
	 * @param port Port to be released
	 */
	public static void deregisterPort(SerialPort port) {
		ports.remove(port.getAddress());
	}

	/**
	 * Closes all registered serial ports.
	 */
	public static void closeAll() {
		// Iterates over a copy so that deregisterPort, if called while a port closes, does not
		// change the collection being looped over.
		List<SerialPort> portList = new ArrayList<SerialPort>(ports.values());
		for (SerialPort port : portList) {
			log.debug("L52214 : Closing port: <" + port.getAddress() + ">");
			port.close();
		}
	}

}
