/*
 * Checks two ways the store must stay unregistered: the server's own service with no enterprise
 * server host, and a service pointed at a local port that was just closed. In both cases
 * configuration synchronization then runs and must leave no autostart package file.
 */
package se.tortevio.esl.enterprise_server;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServiceWrapperService;
import se.tortevio.esl.ssl.CryptographyService;
import se.tortevio.prc_new.PrcService;

/**
 * Without PRICER_ES_HOSTNAME the store runs stand-alone. An enterprise server on a closed local
 * port is never registered with: the store keeps no ES identity, downloads no configuration and
 * is not restarted.
 */
public class EnterpriseServerServiceTest {

  /**
   * The running server's parameter bean, read to confirm that no enterprise server UUID was
   * stored.
   */
  private final SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);

  @Test
  public void withoutAnEnterpriseServerTheStoreRunsStandAlone() throws Exception {
    EnterpriseServerService es = RunningServer.bean(EnterpriseServerService.class);
    // connect on the server's own bean must leave it disconnected, with an empty store Retrofit
    // client.
    es.connect();

    assertThat(es.isConnected()).isFalse();
    assertThat(es.getEsStoreRetrofit()).isEmpty();
    // Synchronizing without a connection must not write the autostart package.
    RunningServer.bean(EnterpriseServerConfigurationService.class).synchronizeConfigurationAsync();
    assertThat(PrcService.AUTO_STARTED_PRC_FILE).doesNotExist();
  }

  @Test
  public void anUnreachableEnterpriseServerLeavesTheStoreUnregistered() throws Exception {
    int port;
    // Binding port 0 and closing the socket yields a port number that nothing listens on.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    ServiceWrapperService wrapper = RunningServer.bean(ServiceWrapperService.class);
    EnterpriseServerServiceImpl es = new EnterpriseServerServiceImpl(parameters, RunningServer.start(),
        RunningServer.bean(CryptographyService.class), wrapper);
    set(es, "esHostname", "127.0.0.1");
    set(es, "esHttpPort", port);
    set(es, "esHttpsPort", port);

    try (CapturedLog log = new CapturedLog(EnterpriseServerServiceImpl.class)) {
      es.connect();
      // Waits for an L45509 entry naming the closed address before the service is destroyed.
      assertThat(log.await(20, "L45509", "127.0.0.1:" + port)).isTrue();
    } finally {
      es.destroy();
    }
    assertThat(es.isConnected()).isFalse();
    // No registration happened, so ENTERPRISE_SERVER_UUID stays empty.
    assertThat(parameters.getString(SystemParameters.ENTERPRISE_SERVER_UUID)).isEmpty();

    try (CapturedLog log = new CapturedLog(EnterpriseServerConfigurationServiceImpl.class)) {
      // With the unconnected service, synchronization must log L45642 and create no autostart
      // package.
      new EnterpriseServerConfigurationServiceImpl(es, parameters, wrapper).synchronizeConfigurationAsync();
      assertThat(log.await(20, "L45642")).isTrue();
    }
    assertThat(PrcService.AUTO_STARTED_PRC_FILE).doesNotExist();
  }

  /**
   * Reflection helper fixed to fields declared on EnterpriseServerServiceImpl.
   */
  private static void set(Object target, String field, Object value) throws Exception {
    Field f = EnterpriseServerServiceImpl.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }
}
