/*
 * Proves the absence on both transports by trying to connect to the running server's RMI registry
 * port and its web service port.
 */
package se.tortevio.bootloader;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ConnectException;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseServiceInternal;

/**
 * Under the default licence BootStrap publishes neither the RMI names nor the SOAP
 * endpoints of the partner APIs, and the lab API declares no methods.
 */
public class PartnerApiGateTest {

  @Test
  public void partnerApisAreNotPublishedWithoutTheirLicenceFeatures() throws Exception {
    LicenseServiceInternal licence = RunningServer.bean(LicenseServiceInternal.class);
    SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
    // This precondition matters: with either feature licensed, the connection failures below would
    // not show the gate.
    assertThat(licence.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7)).isFalse();
    assertThat(licence.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0)).isFalse();

    // No name to bind means no registry at all: pricer, pricer_4_7, pricer_5_0 and pricer_lab are absent.
    int registryPort = parameters.getInt(SystemParameters.API_PORT_PUBLIC_API_4_7);
    // getRegistry builds a stub without connecting; list() does connect, and the refused
    // connection arrives wrapped in an RMI exception, hence the root-cause check.
    assertThatThrownBy(() -> LocateRegistry.getRegistry("127.0.0.1", registryPort).list())
        .hasRootCauseInstanceOf(ConnectException.class);

    // No /pricer_4_7 or /pricer_5_0 endpoint listens on the web service port.
    int wsPort = parameters.getInt(SystemParameters.API_PORT_WEBSERVICES);
    // Socket's constructor connects, so a refused port throws java.net.ConnectException directly.
    assertThatThrownBy(() -> new Socket("127.0.0.1", wsPort).close()).isInstanceOf(ConnectException.class);
  }
}
