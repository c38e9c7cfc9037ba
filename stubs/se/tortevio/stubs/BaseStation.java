package se.tortevio.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.tortevio.framecodec.CRCCalcalcator;

/**
 * Stand-in for an IR base station with its transceivers and the labels in front of them: a TCP
 * server on 127.0.0.1 that answers the frames of the server's IR transmission engine
 * (EthernetPort, BasestationFrameSpecification, the commands in infrastructure.basestation.ir.commands).
 * Each reply is computed from the frame it answers: 02 01 N 02 CMD ID 00 LH LL data 03 CRC, with
 * the command and frame id echoed.
 * <ul>
 * <li>TD_GETPAR: the hardware id (the article number in its four characters before the last), the
 * software id, the name, and operating state 1 (application).</li>
 * <li>TD_GETTRXPAR: per transceiver address (port in bits 0-4, cable index in bits 5-6) the
 * hardware id, software id, type and status (5, application), zero for its other settings; an empty
 * value where no transceiver is; transceivers sit on cable index 0 at ports 0 to n-1.</li>
 * <li>TD_IRTXMASK: remembers the transmitting transceivers (a cleared bit is a transceiver in use);
 * TD_SETPAR 17 (reset) forgets them, as a reboot does.</li>
 * <li>TD_TRIRPL: one two-byte entry per transmitting transceiver (port, cable index, bit 7 set where
 * the label acknowledged, signal strength). A label acknowledges a frame addressed to it (not the
 * broadcast address 0) that asks for feedback (bit 7 of the command byte, or a DM data command) and whose checksum is
 * right; in a long (MCMI) frame the address is the first four bytes.</li>
 * <li>Any other command: an empty reply.</li>
 * </ul>
 * Start: {@code java -cp target/classes:$(cat target/classpath.txt) se.tortevio.stubs.BaseStation
 * <port> [article] [transceivers]} (article 6001, an E3 type of db/schema.sql; 2 transceivers).
 */
public class BaseStation {

	private static final byte TD_TRIRPL = 0x01;
	private static final byte TD_IRTXMASK = 0x02;
	private static final byte TD_SETPAR = 0x03;
	private static final byte TD_GETPAR = 0x04;
	private static final byte TD_GETTRXPAR = 0x06;
	/** Signal strength (0-15) the labels are heard with. */
	private static final int ACK_STRENGTH = 10;
	/** Transceiver type below 18, the family without the TRX50 extra chain. */
	private static final byte TRX_TYPE = 10;

	private final ServerSocket serverSocket;
	private final String hardwareId;
	private final int transceivers;
	private final List<Socket> connections = new CopyOnWriteArrayList<>();
	private volatile byte[] txMask = null;

	public BaseStation(int port, int article, int transceivers) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.hardwareId = String.format("STANDIN%04d1", article);
		this.transceivers = transceivers;
		Thread acceptor = new Thread(this::accept, "Base station stand-in " + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: BaseStation <port> [article] [transceivers]");
			System.exit(2);
		}
		BaseStation bs = new BaseStation(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 6001,
				args.length > 2 ? Integer.parseInt(args[2]) : 2);
		System.out.println("Base station stand-in " + bs.hardwareId + " listening on 127.0.0.1:" + bs.getPort());
		Runtime.getRuntime().addShutdownHook(new Thread(bs::close));
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops listening and drops every connection, as a station that is switched off. */
	public void close() {
		try {
			serverSocket.close();
			for (Socket socket : connections) {
				socket.close();
			}
		} catch (IOException e) {
			System.err.println("Base station stand-in: " + e.getMessage());
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread t = new Thread(() -> serve(socket), "Base station stand-in connection " + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				if (in.readByte() != 2) {
					continue;
				}
				// short frames: 02 01 L ...; long frames: 02 02 LH LL ...; L+1 bytes follow the length
				byte format = in.readByte();
				int length = format == 2 ? in.readUnsignedShort() : in.readUnsignedByte();
				int header = format == 2 ? 4 : 3;
				byte[] frame = new byte[header + length + 1];
				frame[0] = 2;
				frame[1] = format;
				in.readFully(frame, header, length + 1);
				byte[] reply = answer(frame, format == 2 ? 1 : 0);
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (EOFException e) {
			// the server closed the connection
		} catch (IOException e) {
			if (!serverSocket.isClosed()) {
				System.err.println("Base station stand-in: " + e.getMessage());
			}
		} finally {
			connections.remove(socket);
		}
	}

	/**
	 * @param offset 1 for a long frame, whose two-byte length moves command, id and data one byte on
	 */
	private byte[] answer(byte[] frame, int offset) {
		byte command = frame[4 + offset];
		byte id = frame[5 + offset];
		int dataStart = 8 + offset;
		byte[] data = Arrays.copyOfRange(frame, dataStart, frame.length - 2);
		switch (command) {
			case TD_GETPAR:
				return reply(command, id, getParameter(data[0]));
			case TD_GETTRXPAR:
				return reply(command, id, getTransceiverParameter(data[0], data[1]));
			case TD_IRTXMASK:
				txMask = Arrays.copyOf(data, 16);
				return reply(command, id, new byte[0]);
			case TD_SETPAR:
				if (data[0] == 17) {
					txMask = null;
				}
				return reply(command, id, new byte[0]);
			case TD_TRIRPL:
				return reply(command, id, transmit(Arrays.copyOfRange(frame, 11 + offset, frame.length - 2), offset == 1));
			default:
				return reply(command, id, new byte[0]);
		}
	}

	private byte[] getParameter(byte parameter) {
		switch (parameter) {
			case 0x09:
				return text(hardwareId);
			case 0x08:
				return text("STANDIN-FW-V01001");
			case 0x21:
				return text("Base station stand-in");
			case 0x04:
				return new byte[] { 1 };
			default:
				return new byte[0];
		}
	}

	private byte[] getTransceiverParameter(byte address, byte parameter) {
		int port = address & 0x1F;
		if ((address & 0xE0) != 0 || port >= transceivers) {
			return new byte[0];
		}
		switch (parameter) {
			case 5:
				return text(String.format("T%05d%02d70001", getPort(), port));
			case 3:
				return text("TRX-STANDIN-1.0");
			case 7:
				return new byte[] { TRX_TYPE };
			case 18:
				return new byte[] { 5 };
			default:
				// settings and measurements: zero, in up to two 16-bit fields (the IQ offset has two)
				return new byte[4];
		}
	}

	/** The transceivers' entries for one label frame sent by every transceiver in the mask. */
	private byte[] transmit(byte[] plFrame, boolean longFormat) {
		boolean ack = longFormat ? address(plFrame, 0) != 0 : isAcknowledged(plFrame);
		byte[] mask = txMask;
		byte[] entries = new byte[transceivers * 2];
		int n = 0;
		for (int port = 0; port < transceivers; port++) {
			if (mask == null || (mask[port / 8] & (1 << (port % 8))) == 0) {
				entries[n++] = (byte) ((ack ? 0x80 : 0) | port);
				entries[n++] = (byte) (ack ? ACK_STRENGTH : 0);
			}
		}
		return Arrays.copyOf(entries, n);
	}

	private static boolean isAcknowledged(byte[] plFrame) {
		if (plFrame.length < 11 || address(plFrame, 1) == 0 || !asksFeedback(plFrame[5])) {
			return false;
		}
		byte[] crc = CRCCalcalcator.calc(plFrame, plFrame.length - 2);
		return crc[0] == plFrame[plFrame.length - 2] && crc[1] == plFrame[plFrame.length - 1];
	}

	/** Bit 7 of the command byte, or a DM data command (LDDATA1 0x34 to CPMEM 0x3B) other than LDDATA1_NF (0x37). */
	private static boolean asksFeedback(byte command) {
		return (command & 0x80) != 0 || (command >= 0x34 && command <= 0x3B && command != 0x37);
	}

	private static long address(byte[] plFrame, int from) {
		long address = 0;
		for (int i = from; i < from + 4 && i < plFrame.length; i++) {
			address = (address << 8) | (plFrame[i] & 0xFF);
		}
		return address;
	}

	private static byte[] text(String value) {
		return value.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] reply(byte command, byte id, byte[] data) {
		byte[] reply = new byte[data.length + 11];
		reply[0] = 2;
		reply[1] = 1;
		reply[2] = (byte) (data.length + 7);
		reply[3] = 2;
		reply[4] = command;
		reply[5] = id;
		reply[6] = 0;
		reply[7] = (byte) (data.length >> 8);
		reply[8] = (byte) data.length;
		System.arraycopy(data, 0, reply, 9, data.length);
		reply[reply.length - 2] = 3;
		return reply;
	}
}
