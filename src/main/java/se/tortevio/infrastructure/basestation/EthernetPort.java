/*
 * Talks to a basestation over a TCP socket. connect reads the basestation address as host or
 * host:port, opens the socket and starts an InputReader thread. That thread splits incoming bytes
 * into frames and hands them to the basestation. write sends raw bytes on the same socket. Both
 * write and the reader set isConnectionProblem on socket failure, so isConnected reports false
 * until a later connect clears it. close stops the reader, waits five seconds and closes the
 * socket. reconnect runs close, waits five more seconds, then runs connect. setBaudrate opens a
 * separate short-lived socket on DEFAULT_MOXA_PORT to send a rate command.
 */
package se.tortevio.infrastructure.basestation;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.ComBaudRate;
import se.tortevio.infrastructure.basestation.ir.LogResponseSpecification;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Representation of an ethernet basestation for communication and configuration purposes.
 */
public class EthernetPort implements CommunicationPort {

	private static final Logger log = LogManager.getLogger(EthernetPort.class);
	/**
	 * Used when the address has no colon; an explicit port after the colon overrides it.
	 */
	private static final int DEFAULT_BS_PORT = 950;
	/**
	 * The rate command always goes to this port on the same host, whatever port connect used.
	 */
	private static final int DEFAULT_MOXA_PORT = 966;
	private final Basestation basestation;
	/**
	 * Shared with the reader thread; it is replaced by each connect and set to null by close.
	 */
	private Socket socket;
	private boolean isMoxa = false;
	/**
	 * Changes only when a rate command is acknowledged.
	 */
	private int baudrate = ComBaudRate.FAST.getValue();
	private InputReader inputReader = null;
	/**
	 * Set by write failures and by reader socket errors, and cleared by a successful connect or
	 * rate command; while true, isConnected returns false.
	 */
	private boolean isConnectionProblem = false;

	public EthernetPort(Basestation basestation) {
		this.basestation = basestation;
	}

	@Override
	public void write(byte[] data) throws InfrastructureFailure {
		if (socket != null) {
			try {
				socket.getOutputStream().write(data);
			} catch (SocketException e) {
				log.error("E90094 : SocketException writing to basestation: ");
				isConnectionProblem = true;
				throw new InfrastructureFailure("Could not write to basestation", e);
			} catch (IOException e) {
				log.error("E80152 : IOException writing to basestation: " + e.getMessage(), e);
				isConnectionProblem = true;
				throw new InfrastructureFailure("Could not write to basestation", e);
			}
		} else {
			// A null socket, before connect or after close, is only logged: nothing is sent and no
			// exception is thrown.
			log.error("E90096 : socket is empty");
		}
	}

	@Override
	public boolean isConnected() {
		return socket != null && socket.isConnected() && !isConnectionProblem;
	}

	@Override
	public void connect() throws BsConnectionException {
		String baseStationAdress = basestation.getAddress();
		String ipAddress = null;
		int port = DEFAULT_BS_PORT;

		if (basestation.getAddress().contains(":")) {
			port = Integer.parseInt(basestation.getAddress().substring(basestation.getAddress().indexOf(":") + 1,
					basestation.getAddress().length()));

			baseStationAdress = basestation.getAddress().substring(0, basestation.getAddress().indexOf(":"));
		}
		try {
			InetAddress inetAddress = InetAddress.getByName(baseStationAdress);
			// If name resolution throws, ipAddress stays null and the exception message shows
			// "null" as the host.
			ipAddress = inetAddress.getHostAddress();

			socket = new Socket();
			socket.connect(new InetSocketAddress(ipAddress, port), 10000);

			if (socket != null) {
				socket.setKeepAlive(false);
				// With a 120 s read timeout, a silent socket makes the reader's read throw
				// SocketTimeoutException every two minutes, which the reader uses as its periodic
				// check on old frames.
				socket.setSoTimeout(120000);

				log.info("I80138 : Connection established for basestation: " + basestation.getName() + "address: "
						+ ipAddress + ":" + port);
				isConnectionProblem = false;
			}
			// Each connect starts a new reader without stopping an earlier one, so close must run
			// first, as reconnect does.
			inputReader = new InputReader();

			Thread reader = new Thread(inputReader, "Reader - " + basestation.getName());
			reader.setPriority(Thread.NORM_PRIORITY + 2);
			reader.start();

			return;
		} catch (IOException e) {
			throw new BsConnectionException("Failed to connect to basestation " + ipAddress + ":" + port + " "
					+ e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		try {
			if (inputReader != null) {
				// Only sets a flag; a reader blocked in read notices it when its read returns or
				// fails.
				inputReader.setRun(false);
				inputReader = null;
			}

			// Wait 5 sec before closing the socket
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				log.error("E90097 : problem waiting after reconnect to the basestation "
						+ basestation.getBasestationAddress(), e);
			}

			// Closing here makes a reader still blocked in read fail with SocketException; since
			// run is already false, that failure is neither logged nor raised on the transmission
			// engine.
			if (socket != null) {
				socket.close();
				// With socket null, write only logs and isConnected returns false until the next
				// connect.
				socket = null;
			}
		} catch (IOException ex) {
			log.error("E80170 : Failed to close socket resources " + ex.getMessage(), ex);
		}
	}

	@Override
	public void reconnect() throws BsConnectionException {
		// Together with the pause inside close, a reconnect takes at least ten seconds before
		// connect runs.
		close();
		// We wait for 5 sec before we try to re-establish the Socket
		try {
			Thread.sleep(5 * 1000);
		} catch (InterruptedException e) {
			log.error("E90098 : problem waiting after reconnect to the basestation "
					+ basestation.getBasestationAddress(), e);
		}
		connect();
	}

	@Override
	public boolean isBaudrateAdjustable() {
		return isMoxa;
	}

	@Override
	public String getAddress() {
		return basestation.getAddress();
	}

	/**
	 * Sends one rate command on its own socket. It returns true only if the third byte of the
	 * reply is 0x4B, and only then stores the new rate. The finally block closes this socket on
	 * success, on a rejected reply and on IOException.
	 */
	private boolean setMoxaBaudRate(int baudrate) throws BsConnectionException {
		Socket moxaSocket = null;
		String baseStationAdress = basestation.getAddress();
		String ipAddress = null;

		if (basestation.getAddress().contains(":")) {
			baseStationAdress = basestation.getAddress().substring(0, basestation.getAddress().indexOf(":"));
		}
		try {
			InetAddress inetAddress = InetAddress.getByName(baseStationAdress);
			ipAddress = inetAddress.getHostAddress();

			moxaSocket = new Socket(ipAddress, DEFAULT_MOXA_PORT);
			moxaSocket.setKeepAlive(false);

			log.info("I90108 : Connection established for basestation " + ipAddress + ":" + DEFAULT_MOXA_PORT);
			isConnectionProblem = false;

			byte[] command = generateCommand(baudrate);
			moxaSocket.getOutputStream().write(command);

			// Read ACK
			byte[] response = new byte[3];
			InputStream inputStream = moxaSocket.getInputStream();
			// A single read fills at most three bytes, and any byte not received stays zero. No
			// read timeout is set on this socket, so read can block until the peer answers or
			// closes.
			inputStream.read(response);

			if (response[2] == 0x4B) {
				this.baudrate = baudrate;

				return true;
			}
		} catch (IOException e) {
			throw new BsConnectionException("Failed to connect to basestation " + ipAddress + ":" + DEFAULT_MOXA_PORT,
					e);
		} finally {
			if (moxaSocket != null) {
				try {
					moxaSocket.close();
				} catch (IOException ex) {
					log.error("E90107 : Failed to close moxa socket resources " + ex.getMessage(), ex);
				}
			}
		}
		return false;
	}

	/**
	 * Builds a four-byte frame 0x10, 0x02, rate code, 0x03. For example, 19200 gives {0x10, 0x02,
	 * 0x07, 0x03}. Any rate other than 9600 or 19200 leaves the rate code at its default zero.
	 */
	private byte[] generateCommand(int nBaudRate) {
		byte[] command = new byte[4];
		command[0] = 0x10;// DLE (10)
		command[1] = 0x02;// STX (02)
		command[3] = 0x03;// ETX (03)
		if (nBaudRate == 9600) {
			command[2] = 0x06;// ACK (06)
		} else if (nBaudRate == 19200) {
			command[2] = 0x07;
		}
		return command;
	}

	@Override
	public void setBaudrate(int baudrate) {
		try {
			// A false result, meaning the reply was not 0x4B, is ignored here; baudrate then keeps
			// its old value.
			setMoxaBaudRate(baudrate);
		} catch (BsConnectionException e) {
			log.error("E90109 : Failed to change moxa baudrate " + e.getMessage(), e);
		}
	}

	@Override
	public void setMoxa(boolean isMoxa) {
		this.isMoxa = isMoxa;
	}

	@Override
	public int getBaudrate() {
		return baudrate;
	}

	/**
	 * Reads framed responses from the socket. Each frame is byte 0x02, a type byte of 0x01 or
	 * 0x40, a length byte L, then L data bytes and one trailing byte counted as crc, giving L+4
	 * bytes in all. For example, L = 5 gives a 10-byte array with six bytes read after the header.
	 */
	private class InputReader implements Runnable {

		/**
		 * If the thread should keep running or not
		 */
		protected volatile boolean run = true;

		/**
		 * Default constructor
		 */
		protected InputReader() {

		}

		@Override
		public void run() {

			while (run) {
				try {
					// Leaving this try block closes the socket's input stream, and by
					// java.net.Socket rules that also closes the socket.
					try (InputStream input = socket.getInputStream()) {
						while (run) {
							try {

								byte[] abyResponse = new byte[3];// For Start Len

								if (input == null) {
									// Not able to open the stream, wait 2 sec before continuing
									Thread.sleep(1000 * 2);
									continue;
								}

								int nextByte = input.read();
								byte byData = (byte) nextByte;

								if (nextByte == -1) {
									// A read of -1 means the peer closed the stream; it is turned
									// into SocketException so the handler below treats it as a
									// disconnect.
									throw new SocketException("Socket Has disconnected");
								}

								// Any byte other than 0x02 is dropped, so the reader skips bytes
								// one at a time until a frame start appears.
								if (byData != 0x02) {
									log.error("L80142 : Neglecting Incomplete/Improper Response for 1st Byte" + byData
											+ " for BS: " + basestation.getAddress());
									continue;
								}

								abyResponse[0] = byData;

								// Check byte no: 2
								byData = (byte) input.read();
								if ((byData != 0x01) && (byData != 0x40)) {
									log.error("L80141 : Neglecting Incomplete/Improper Response for IInd Byte "
											+ byData + " for BS: " + basestation.getAddress());
									continue;
								}
								abyResponse[1] = byData;
								// Check byte no : 3 which is length of data
								int respLenght = (byte) input.read();
								if (respLenght < 1) {
									log.error(
											"L80140 : Neglecting Incomplete/Improper Response for Length Field "
													+ byData + " for BS: " + basestation.getAddress());
									continue;
								}
								abyResponse[2] = (byte) respLenght;
								int lenData, dataLength;
								byte[] completeResponse = new byte[respLenght + 4];
								System.arraycopy(abyResponse, 0, completeResponse, 0, abyResponse.length);

								lenData = 0;
								// read may return fewer bytes than asked, so this loop keeps going
								// until all L data bytes and the crc byte are in place.
								while (lenData < (respLenght + 1)) {// +1 for crc
									dataLength = input.read(completeResponse, (lenData + 3), (respLenght + 1)
											- lenData);
									if (dataLength == -1) {
										throw new SocketException("Socket Has disconnected");
									}
									lenData = lenData + dataLength;
								}
								if (completeResponse[1] == 0x40) {
									// its a log
									log.info("I80139 : Basestation <{}> responded with Log:: {}", basestation
											.getAddress(), LogResponseSpecification.getLogDescription(completeResponse));
									// Index 6 exists only when L is at least 3, because the array
									// length is L+4.
									if (completeResponse.length > 6) {
										basestation.setMiniFailTreatment(completeResponse[6]);
									}
								} else {
									basestation.getIRTransmissionEngine().addResponse(completeResponse);
								}
							} catch (SocketTimeoutException e) {
								// Timeout. Do a perodic check here that we still have outgoing frames
								if (basestation.getIRTransmissionEngine().isSentToBasestationNotEmpty()
										&& basestation.getIRTransmissionEngine().isFramesAreOld()) {
									log.error("E90193 : {} Old frames has been found in the BS queue ",
											basestation.getAddress(), e);
									//Throw to stop execution
									throw e;
								}
							}
						}
					}
				} catch (SocketException | SocketTimeoutException e) {
					// Disconnects and stale-frame timeouts end both loops for good. An error is
					// raised on the engine only if no close was under way; either way, isConnected
					// then returns false until a reconnect.
					if (run) {
						log.error("E90093 : {} Exception Occured while reading from Socket for BS ",
								basestation.getAddress(), e);
						basestation.getIRTransmissionEngine().raiseError();
					}
					run = false;
					// Set the socket as closed. Let someone else reopen
					isConnectionProblem = true;
				} catch (Exception e) {
					try {
						// Other exceptions pause the thread one second, then, while run is still
						// true, the outer loop calls getInputStream again.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						log.error("E80144 : Exception Occured in Ethernet reader Thread " + e1.getMessage(), e);
					}
					if (run) {
						log.error("E80143 : Exception Occured while reading from Socket for BS "
								+ basestation.getAddress() + ", " + e.getMessage(), e);
					}
				}
			}
		}

		/**
		 * Makes the thread run or stop running
		 * @param run run or not
		 */
		public void setRun(boolean run) {
			this.run = run;
		}

	}

}
