/*
 * Sends two syslog datagrams over loopback to the server's base-station syslog port, one at
 * priority 15 and one at 14, each tagged with a random UUID. It then polls the server log file
 * until the info line appears and checks that the debug line never does.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

import se.tortevio.RunningServer;

/**
 * Base-station syslog datagrams reach the server log at the level of their priority
 * code; the logger is configured at info, so debug messages are dropped.
 */
public class EthernetDatagramReaderThreadTest {

  @Test
  public void syslogDatagramsAreLoggedByPriority() throws Exception {
    RunningServer.start();
    String tag = UUID.randomUUID().toString();
    try (DatagramSocket socket = new DatagramSocket()) {
      // By syslog's rule, priority = facility * 8 + severity, so 15 is facility 1 at severity 7
      // (debug) and 14 is facility 1 at severity 6 (info).
      send(socket, "<15>debug-" + tag);
      send(socket, "<14>info-" + tag);
    }
    File log = new File("logs/R3Server.log");
    String text = "";
    // Polls up to 50 times at 100 ms, about five seconds; the final assertion still runs if the
    // line never shows.
    for (int i = 0; i < 50 && !text.contains("info-" + tag); i++) {
      Thread.sleep(100);
      text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }
    assertThat(text).contains("127.0.0.1 - <14>info-" + tag).doesNotContain("debug-" + tag);
  }

  private static void send(DatagramSocket socket, String message) throws Exception {
    byte[] data = message.getBytes(StandardCharsets.UTF_8);
    socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
        EthernetDatagramReaderThread.BS_SYSLOG_PORT));
  }
}
