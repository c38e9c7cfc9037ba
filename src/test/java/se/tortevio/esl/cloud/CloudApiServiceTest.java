package se.tortevio.esl.cloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ServerSocket;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/** The vendor cloud is pointed at a closed local port: ping and registration report the failure. */
public class CloudApiServiceTest {

  @Test
  public void pingAndRegistrationFailWhenTheCloudCannotBeReached() throws Exception {
    SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
    CloudApiService cloud = RunningServer.bean(CloudApiService.class);
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, "http://127.0.0.1:" + port);
    try {
      assertThat(cloud.pingServer()).isEqualTo("Connection failure");
      assertThatThrownBy(() -> cloud.registerServer("user", "password")).isInstanceOf(PricerCloudCommunicationException.class);
    } finally {
      parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, SystemParameters.CUSTOMER_ACCESS_SERVER.getDefaultValue().toString());
    }
  }
}
