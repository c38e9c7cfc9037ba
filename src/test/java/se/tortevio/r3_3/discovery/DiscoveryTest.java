/*
 * Sends UDP datagrams from a local socket on an ephemeral port to the discovery port on loopback
 * and reads the reply. exchange sends one message and blocks for one answer of up to 100 bytes. A
 * datagram the server ignores therefore surfaces as SocketTimeoutException once the 3-second
 * timeout passes.
 */
package se.tortevio.r3_3.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * With SERVER_DISCOVERY set (its default) the server answers poster discovery datagrams.
 */
public class DiscoveryTest {

  @Test
  public void answersPosterDiscoveryAndIgnoresOtherDatagrams() throws Exception {
    assertThat(RunningServer.bean(SystemParameterInternal.class).getBoolean(SystemParameters.SERVER_DISCOVERY)).isTrue();
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.setSoTimeout(3000);
      // Both messages contain "poster_v1". The one that does not start with it gets no answer,
      // while the one starting with it is answered with "server_v1".
      assertThatThrownBy(() -> exchange(socket, "hello poster_v1 ")).isInstanceOf(SocketTimeoutException.class);
      assertThat(exchange(socket, "poster_v1 test")).isEqualTo("server_v1");
    }
  }

  private static String exchange(DatagramSocket socket, String message) throws Exception {
    byte[] data = message.getBytes(StandardCharsets.UTF_8);
    socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 11096));
    // getLength limits the decoded text to the bytes actually received, so the unused part of the
    // 100-byte buffer is not included.
    DatagramPacket reply = new DatagramPacket(new byte[100], 100);
    socket.receive(reply);
    return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
  }
}
