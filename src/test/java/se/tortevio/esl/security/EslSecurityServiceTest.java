/*
 * Covers ESL access codes at security levels 1 and 2. With local security, a code requested
 * through AccessCodeService is queued to its label as SET_NEW_ACCESS_CODE. Registering with an
 * access code server on a closed port fails. With an AccessCodeServerStandIn, registration needs a
 * password, codes come back locked on the server, and a release is retried until the server
 * accepts it. Each test restores ESL_SECURITY_LEVEL and ACCESS_CODE_SERVER to their defaults.
 */
package se.tortevio.esl.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.stubs.AccessCodeServerStandIn;

/** ESL access codes: made by the local access-code service or the access-code server, and sent to the labels. */
public class EslSecurityServiceTest {

  private final SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);

  @Test
  public void withLocalSecurityAStoredAccessCodeIsSentToTheLabel() throws Exception {
    EslSecurityServiceInternal security = RunningServer.bean(EslSecurityServiceInternal.class);
    ValidESLBarcode barcode = TestLabels.dm();
    String storeUuid = parameters.getString(SystemParameters.STORE_UUID);

    // Captures what is queued for labels; contains matches the barcode and, where given, the
    // request type.
    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      // At the default level nothing is queued for the label and no code is stored.
      security.updateEslAccessCodes(false);
      assertThat(queue.contains(barcode.toString())).isFalse();
      assertThat(RunningServer.bean(AccessCodeService.class).getAccessCode(barcode)).isNull();

      // Level 1 uses the local access-code service.
      parameters.update(SystemParameters.ESL_SECURITY_LEVEL, "1");
      security.updateEslAccessCodes(false);
      // No installed ESL type supports access codes, so none is requested for the label.
      assertThat(RunningServer.bean(AccessCodeService.class).getAccessCode(barcode)).isNull();

      // An explicit request stores a code even though updateEslAccessCodes requested none.
      RunningServer.bean(AccessCodeService.class).request(Collections.singletonList(barcode));
      assertThat(RunningServer.bean(AccessCodeService.class).getAccessCode(barcode)).isNotNull();
      // Only now does a stored code exist to send.
      security.updateEslAccessCodes(false);
      assertThat(queue.contains(barcode.toString(), "PLRequestType: SET_NEW_ACCESS_CODE")).isTrue();
    } finally {
      parameters.update(SystemParameters.ESL_SECURITY_LEVEL, SystemParameters.ESL_SECURITY_LEVEL.getDefaultValue().toString());
    }
    // Local security must leave the store UUID unchanged.
    assertThat(parameters.getString(SystemParameters.STORE_UUID)).isEqualTo(storeUuid);
  }

  @Test
  public void registeringWithAnUnreachableAccessCodeServerFails() throws Exception {
    EslSecurityService security = RunningServer.bean(EslSecurityService.class);
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    parameters.update(SystemParameters.ACCESS_CODE_SERVER, "https://127.0.0.1:" + port);
    try {
      // Both level 2 and level 0 return FAILED when nothing answers.
      assertThat(security.registerServer("uuid", "store", "user", "password", 2, "info")).isEqualTo(RegistrationStatus.FAILED);
      assertThat(security.registerServer("uuid", "store", "user", "password", 0, "info")).isEqualTo(RegistrationStatus.FAILED);
    } finally {
      parameters.update(SystemParameters.ACCESS_CODE_SERVER, SystemParameters.ACCESS_CODE_SERVER.getDefaultValue().toString());
    }
  }

  @Test
  public void atLevelTwoARegisteredStoreGetsLockedCodesFromTheAccessCodeServerAndUnlocksReleasedOnes() throws Exception {
    EslSecurityServiceInternal security = RunningServer.bean(EslSecurityServiceInternal.class);
    AccessCodeService codes = RunningServer.bean(AccessCodeService.class);
    // Started on port 0; the port used is read back with getPort.
    AccessCodeServerStandIn server = AccessCodeServerStandIn.start(0);
    // The shared label that the local-security test leaves without an access code.
    ValidESLBarcode barcode = TestLabels.segment();
    parameters.update(SystemParameters.ACCESS_CODE_SERVER, "http://127.0.0.1:" + server.getPort());
    parameters.update(SystemParameters.ESL_SECURITY_LEVEL, "2");
    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      codes.request(Collections.singletonList(barcode));
      // Before registration, a request at level 2 yields no code.
      assertThat(codes.getAccessCode(barcode)).isNull();

      String storeUuid = parameters.getString(SystemParameters.STORE_UUID);
      // An empty password gives AUTHENTICATION_ERROR, and the real one then gives OK.
      assertThat(security.registerServer(storeUuid, "store", "user", "", 2, "info")).isEqualTo(RegistrationStatus.AUTHENTICATION_ERROR);
      assertThat(security.registerServer(storeUuid, "store", "user", "password", 2, "info")).isEqualTo(RegistrationStatus.OK);
      codes.request(Collections.singletonList(barcode));
      // The local code equals the one the server holds for the barcode, and the server marks it
      // locked.
      assertThat(codes.getAccessCode(barcode)).isEqualTo(server.codes.get(barcode.getBarcode()).accessCode);
      assertThat(server.codes.get(barcode.getBarcode()).locked).isTrue();
      security.updateEslAccessCodes(false);
      assertThat(queue.contains(barcode.toString(), "PLRequestType: SET_NEW_ACCESS_CODE")).isTrue();

      // After release, updateEslAccessCodes must remove the server's entry and the local code.
      codes.release(Collections.singletonList(barcode));
      security.updateEslAccessCodes(false);
      assertThat(server.codes).doesNotContainKey(barcode.getBarcode());
      assertThat(codes.getAccessCode(barcode)).isNull();
    } finally {
      server.stop();
      parameters.update(SystemParameters.ESL_SECURITY_LEVEL, SystemParameters.ESL_SECURITY_LEVEL.getDefaultValue().toString());
      parameters.update(SystemParameters.ACCESS_CODE_SERVER, SystemParameters.ACCESS_CODE_SERVER.getDefaultValue().toString());
    }
  }

  @Test
  public void aCodeTheServerDoesNotUnlockStaysStoredUntilALaterReleaseSucceeds() throws Exception {
    EslSecurityServiceInternal security = RunningServer.bean(EslSecurityServiceInternal.class);
    AccessCodeService codes = RunningServer.bean(AccessCodeService.class);
    AccessCodeServerStandIn server = AccessCodeServerStandIn.start(0);
    ValidESLBarcode barcode = TestLabels.segment();
    parameters.update(SystemParameters.ACCESS_CODE_SERVER, "http://127.0.0.1:" + server.getPort());
    parameters.update(SystemParameters.ESL_SECURITY_LEVEL, "2");
    try {
      assertThat(security.registerServer(parameters.getString(SystemParameters.STORE_UUID), "store", "user", "password", 2, "info"))
          .isEqualTo(RegistrationStatus.OK);
      codes.request(Collections.singletonList(barcode));
      Integer code = codes.getAccessCode(barcode);
      assertThat(code).isNotNull();
      // With its entry removed, the server cannot confirm the release; held keeps the entry for
      // restoring.
      AccessCodeServerStandIn.Code held = server.codes.remove(barcode.getBarcode());

      codes.release(Collections.singletonList(barcode));
      security.updateEslAccessCodes(false);
      // The unconfirmed release leaves the local code in place.
      assertThat(codes.getAccessCode(barcode)).isEqualTo(code);

      // With the entry back, the next update completes the release.
      server.codes.put(barcode.getBarcode(), held);
      security.updateEslAccessCodes(false);
      assertThat(server.codes).doesNotContainKey(barcode.getBarcode());
      assertThat(codes.getAccessCode(barcode)).isNull();
    } finally {
      server.stop();
      parameters.update(SystemParameters.ESL_SECURITY_LEVEL, SystemParameters.ESL_SECURITY_LEVEL.getDefaultValue().toString());
      parameters.update(SystemParameters.ACCESS_CODE_SERVER, SystemParameters.ACCESS_CODE_SERVER.getDefaultValue().toString());
    }
  }
}
