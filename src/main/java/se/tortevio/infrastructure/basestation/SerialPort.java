/*
 * Talks to a basestation over a local serial port found through the gnu.io library. connect
 * registers the port with SerialPortManager and opens the port whose name matches the basestation
 * address, retrying after a configured delay. On each DATA_AVAILABLE event, InputListener reads
 * one framed response and records the receive time. It then routes log frames to the basestation
 * and all other frames to its IR transmission engine. Writes start a watchdog thread that raises
 * an error on the engine when sent frames get no response for two minutes. close releases streams
 * and port and deregisters; reconnect is close followed by connect.
 */
package se.tortevio.infrastructure.basestation;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TooManyListenersException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.infrastructure.ConfigParameter;
import se.tortevio.infrastructure.basestation.ir.LogResponseSpecification;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Class reprenting a com port.
 */
public class SerialPort implements CommunicationPort {

	/**
	 * Since open retries while the retry count is at most 2, a port that keeps failing is tried
	 * four times (counts 0, 1, 2, 3) before BsConnectionException is thrown.
	 */
	private static final int MAX_PORT_CONNECT_RETRIES = 2;
	private final static Logger log = LogManager.getLogger(SerialPort.class);

	private Basestation basestation;

	private gnu.io.SerialPort serialPort = null;
	private OutputStream out;
	private InputStream in;

	private int baudrate = 19200;

	/**
	 * Written by the listener after each complete frame and read by the watchdog thread. Its
	 * starting value of 0 means that if no frame has arrived, the watchdog's first check always
	 * counts as overdue.
	 */
	private long lastReceiveTime = 0;
	/**
	 * Static, so port scanning and opening is serialized across every SerialPort instance,
	 * including the retry sleeps.
	 */
	private static final Object lock = new Object();

	private Thread watchDogTread = null;

	/**
	 * If the native library fails to load, the warning is logged and an empty list is returned.
	 * open then matches nothing and returns without error, leaving serialPort null and isConnected
	 * false.
	 */
	private static List<CommPortIdentifier> getSerialPorts() {
		List<CommPortIdentifier> serialPortList = new ArrayList<CommPortIdentifier>();

		/** Available ports on computer */
		try {
			Enumeration serialPortEnumeration = CommPortIdentifier.getPortIdentifiers();
			log.info("I80112 : Inspecting Serial ports...");
			while (serialPortEnumeration.hasMoreElements()) {
				CommPortIdentifier port = (CommPortIdentifier) serialPortEnumeration.nextElement();
				if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					serialPortList.add(port);
					String status = (port.getCurrentOwner() == null) ? "free" : "use by: " + port.getCurrentOwner();
					log.info("I80111 : " + "Port Name: " + port.getName() + ", " + status);
				}
			}
		} catch (java.lang.UnsatisfiedLinkError e) {
			log.warn("W80109 : Failed to load native component for com port: " + e.getMessage());
		} catch (Exception t) {
			log.error("E80110 : Failed to detect serial ports." , t);
		}

		return serialPortList;
	}

	public SerialPort(Basestation basestation) {
		this.basestation = basestation;
	}

	@Override
	public void write(byte[] data) throws InfrastructureFailure {
		if (out != null) {
			try {
				out.write(data);
				// A new watchdog starts only when none exists or the last one has ended, so at
				// most one runs per port.
				if (watchDogTread == null || !watchDogTread.isAlive()) {
					SerialProtWatchDog serialWatchDog = new SerialProtWatchDog();
					watchDogTread = new Thread(serialWatchDog, "BS " + basestation.getAddress() + " Watchdog");
					watchDogTread.start();
				}
			} catch (IOException e) {
				log.error("E80135 : " + "IOException writing to basestation: " + e.getMessage());
				throw new InfrastructureFailure("Could not write to Serial Port", e);
			}
		}
	}

	@Override
	public boolean isConnected() {
		// Depends on the basestation's own state as well as on the port: a FAULTY basestation
		// reads as disconnected even with the port open.
		return (serialPort != null) && (basestation.getState() != BasestationState.FAULTY);
	}

	@Override
	public void connect() throws BsConnectionException {
		SerialPortManager.registerPort(this);
		open(0);
	}

	private void open(int numOfRetry) throws BsConnectionException {
		synchronized (lock) {
			for (CommPortIdentifier port : getSerialPorts()) {
				try {
					// Port names are matched without regard to case.
					if (port.getName().equalsIgnoreCase(basestation.getAddress())) {

						if (port.isCurrentlyOwned()) {
							log.error("E80147 : " + "Port defined for Basestation is in use by: "
									+ port.getCurrentOwner() + ", cannot connect!");
							// Thrown only so that the catch below handles an owned port the same
							// way as a failed open, with a sleep and a retry.
							throw new PortInUseException();
						}
						serialPort = (gnu.io.SerialPort) port.open("Pricer" + basestation.getAddress(), 2000);
						try {
							serialPort.addEventListener(new InputListener());
						} catch (TooManyListenersException ex) {
							throw new BsConnectionException("Failed to register serial port listener.", ex);
						}
						serialPort.notifyOnDataAvailable(true);
						// Reads in the listener block for at most 5 s waiting for data.
						serialPort.enableReceiveTimeout(5000);

						out = serialPort.getOutputStream();
						in = serialPort.getInputStream();
						// Reapplies the stored rate, so a rate set earlier survives reconnect. For
						// example, setBaudrate(9600) on an open port stores 9600, and the next
						// open applies 9600 again.
						setBaudRate(baudrate);
						log.info("I80113 : " + "Connection established for basestation: " + basestation.getAddress());
						break;
					}

				} catch (UnsupportedCommOperationException | PortInUseException | IOException e) {
					log.error(
							"E80114 : PortInUseException Occured while Initializing Serial "
							+ "Basestation: " + basestation.getAddress()
							+ ", " + e.getMessage(), e);
					try {
						// The sleep runs while lock is held, so other ports wait for the same
						// time.
						Thread.sleep(ConfigParameter.getSingleton().getRecreationTime());
					} catch (InterruptedException ex) {
						log.warn("W80146 : Got interrupted " + ex.getMessage(), ex);
					}
					if (numOfRetry <= MAX_PORT_CONNECT_RETRIES) {
						numOfRetry++;
						open(numOfRetry);
					} else {
						throw new BsConnectionException("Failed to open port " + port + ", " + e.getMessage(), e);
					}
				}
			}
		}
	}

	@Override
	public boolean isBaudrateAdjustable() {
		// Com ports can always be adjusted.
		return true;
	}

	@Override
	public String getAddress() {
		return basestation.getAddress();
	}

	@Override
	public void setBaudrate(int baudrate) {
		setBaudRate(baudrate);
	}

	@Override
	public void setMoxa(boolean useMoxa) {
		// Not used on serial ports.
	}

	/**
	 * Sets 8 data bits, 1 stop bit and no parity. The rate is stored only when the port is open
	 * and the driver accepts it; otherwise the method returns false.
	 */
	private boolean setBaudRate(int baudrate) {
		try {
			if (serialPort == null) {
				return false;
			}

			serialPort.setSerialPortParams(baudrate, gnu.io.SerialPort.DATABITS_8, gnu.io.SerialPort.STOPBITS_1,
					gnu.io.SerialPort.PARITY_NONE);
			this.baudrate = baudrate;
			return true;
		} catch (UnsupportedCommOperationException e) {
			log.error("E90106 : Failed to set baudrate on serialport for basestation on " + basestation.getAddress()
					+ ", " + e.getMessage(), e);
		}
		return false;
	}

	@Override
	public void close() {

		// Streams are closed before the port. Afterwards, null in and out make write do nothing
		// and make any pending listener event return at once.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				log.error("E80132 : Error when closing serial port " + e.getMessage(), e);
			}
		}

		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				log.error("E80136 : Error when closing serial port " + e.getMessage(), e);
			}
		}

		if (serialPort != null) {
			serialPort.removeEventListener();
			serialPort.close();
			log.debug("D90105 : closing serial port {}", basestation.getAddress());
		}

		in = null;
		out = null;
		serialPort = null;

		SerialPortManager.deregisterPort(this);
	}

	@Override
	public void reconnect() throws BsConnectionException {
		close();
		connect();
	}

	public static boolean isValidSerialAddress(String portAddress) {
		// Scans the ports again on every call.
		for (CommPortIdentifier id : getSerialPorts()) {
			log.debug("D80131 : Found serial port " + id.getName());
			if (id.getName().equalsIgnoreCase(portAddress) && id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getBaudrate() {
		return baudrate;
	}

	/**
	 * While frames are outstanding, raises an error on the transmission engine
	 * if no response has been received within the timeout.
	 */
	private class SerialProtWatchDog implements Runnable {

		final int TIMEOUT_TIME = 2 * 60 * 1000; // milliseconds

		@Override
		public void run() {
			// Sleeps two minutes, then raises one error and exits if nothing has arrived in that
			// time. It also exits once no sent frames remain, and the next write starts a new
			// watchdog. For example, with the last response 130 s ago, 130000 > 120000 triggers
			// raiseError.
			while (basestation.getIRTransmissionEngine().isSentToBasestationNotEmpty()) {
				try {
					Thread.sleep(TIMEOUT_TIME);
				} catch (InterruptedException ex) {
					log.error("E90122 : Exception Occured in Serial port watchdog Thread " + ex.getMessage(), ex);
				}
				if ((System.currentTimeMillis() - lastReceiveTime) > TIMEOUT_TIME) {
					basestation.getIRTransmissionEngine().raiseError();
					break;
				}
			}
			log.debug("L67280 : The watchdog of the serial port is closed ");
		}

	}

	private class InputListener implements SerialPortEventListener {

		@Override
		public void serialEvent(SerialPortEvent spe) {

			int respLenght = 0;
			// Each event reads at most one frame; events of any other type are ignored.
			if (spe.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				try {
					byte[] abyResponse = new byte[3];

					if (in == null) {
						// Stream not open
						return;
					}

					byte byData = (byte) in.read();

					// The byte cast turns both end of stream and a received 0xFF into -1; either
					// makes the listener pause 100 ms and return.
					if (byData == -1) {
						Thread.sleep(100);
						return;
					}

					// A non-start byte ends this event, so resynchronizing takes place over later
					// events.
					if (byData != 0x02) {
						log.debug("D80158 : Neglecting Incomplete/Improper Response for 1st Byte"
								+ byData + " for BS: " + basestation.getAddress());
						return;
					}

					abyResponse[0] = byData;

					// Check byte no: 2
					byData = (byte) in.read();
					if ((byData != 0x01) && (byData != 0x40)) {
						log.debug("D80157 : Neglecting Incomplete/Improper Response for IInd Byte "
								+ byData + " for BS: " + basestation.getAddress());
						return;
					}
					abyResponse[1] = byData;
					// Check byte no : 3 which is length of data
					respLenght = (byte) in.read();
					if (respLenght < 1) {
						log.debug(
								"D80156 : Neglecting Incomplete/Improper Response for Length Field "
								+ byData + " for BS: " + basestation.getAddress());
						return;
					}
					abyResponse[2] = (byte) respLenght;
					int lenData, dataLength;
					byte[] completeResponse = new byte[respLenght + 4];
					System.arraycopy(abyResponse, 0, completeResponse, 0, abyResponse.length);

					lenData = 0;
					while (lenData < (respLenght + 1)) {// +1 for crc
						// Partial reads are added up until L data bytes plus the crc byte are
						// read; a read of -1 abandons the frame.
						dataLength = in.read(completeResponse, (lenData + 3), (respLenght + 1) - lenData);
						if (dataLength == -1) {
							log.debug("D80156 : Neglecting Incomplete/Improper Response for Data Field"
									+ " for BS: " + basestation.getAddress());
							return;
						}
						lenData = lenData + dataLength;
					}
					// Only complete frames refresh the time that the watchdog checks.
					lastReceiveTime = System.currentTimeMillis();
					if (completeResponse[1] == 0x40) {
						// its a log
						log.info("I80155 : Basestation <{}> responded with Log:: {}", basestation.getAddress(),
								LogResponseSpecification.getLogDescription(completeResponse));
						// Index 6 exists only when L is at least 3.
						if (completeResponse.length > 6) {
							basestation.setMiniFailTreatment(completeResponse[6]);
						}
					} else {
						basestation.getIRTransmissionEngine().addResponse(completeResponse);
					}
				} catch (IOException e) {
					log.error("E52098 : " + "Exception Occured while reading from stream for BS "
							+ basestation.getAddress(), e);
					return;
				} catch (Exception e) {
					// The one-second pause runs on the event-delivery thread before the error is
					// logged.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						log.error("E80153 : Exception Occured in Serial reader Thread " + e1.getMessage(), e);
					}
					log.error("E80154 : " + "Exception Occured while reading from stream for BS "
							+ basestation.getAddress() + ", " + e.getMessage(), e);
					return;
				}

			}
		}

	}

}
