/*
 * Answers UDP discovery probes. A background thread listens on port 11096 and replies "server_v1"
 * to the sender of any datagram whose text begins with "poster_v1 ". The thread is created with
 * the bean but only runs once start() is called. A second start() call throws
 * IllegalThreadStateException, because a Thread can be started only once.
 */
package se.tortevio.r3_3.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("Discovery")
public class Discovery {

	private static final Logger log = LogManager.getLogger(Discovery.class);
	
	private DiscoveryThread discoveryThread;
	public Discovery() {
		discoveryThread = new DiscoveryThread(); 
	}
	
	public void start() {
		discoveryThread.start();
	}

	private class DiscoveryThread extends Thread {

		public DiscoveryThread() {
			super("ServerDiscovery");
		}
		
		@Override
		public void run() {
			byte[] buffer = new byte[2048];

			try {
				// A null bind address means every local address. If binding fails, the thread logs
				// at debug level and ends without serving.
				DatagramSocket ds = new DatagramSocket(11096,null);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

				while (true) {
					try {
						ds.receive(packet);

						// Decoded with the platform default charset, and only up to the length
						// actually received.
						String msg = new String(buffer, 0, packet.getLength());

						if (msg != null && msg.startsWith("poster_v1 ")) {
							String data = "server_v1";

							DatagramPacket outPacket = new DatagramPacket(data.getBytes(), data.length(), packet.getAddress(), packet.getPort());
							ds.send(outPacket);
						}
						// receive shrinks the packet length to the last datagram. Without this
						// reset, a longer message that follows would be cut to that shorter
						// length.
						packet.setLength(buffer.length);
					} catch (SocketException e) {
						log.warn("L70118 : Discovery socket error", e);
						
					} catch (IOException e) {
						log.warn("L70119 : Discovery socket error", e);

					} catch (RuntimeException e) {
						log.warn("L44323 : Runtime Exception", e);
					}
				}
				
			} catch (SocketException e) {
				log.debug("D70120 : Discovery socket error", e);
				return;
			}
		}		
	}
}
