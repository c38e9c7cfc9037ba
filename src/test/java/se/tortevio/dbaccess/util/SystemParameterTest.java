/*
 * Checks system parameters through the running server's SystemParameterInternal bean. An update
 * stores the parameter's text, getInt and getBoolean read it as a typed value, and writing the
 * default text back removes the stored row. A validator refuses to turn off
 * ACK_REQUIRED_FOR_UNLINK while ESL_SECURITY_LEVEL is not zero. Each test puts the parameters back
 * to their defaults in a finally block, so later tests in the same server start from the default
 * values.
 */
package se.tortevio.dbaccess.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.serverapi.exception.SystemParameterValidationException;

/** System parameters: stored values, their typed reading, and the validators the start registers. */
public class SystemParameterTest {

  private final SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);

  @Test
  public void aValueIsStoredReadTypedAndItsDefaultRemovesTheRow() {
    SystemParameters interval = SystemParameters.STATISTICS_INTERVAL;
    try {
      // The padded text still reads as 9, so the value is trimmed or parsed leniently before it is
      // used.
      parameters.update(interval, " 9 ");
      assertThat(parameters.getInt(interval)).isEqualTo(9);
      assertThat(parameters.getAllSystemParametersRaw()).contains(interval.getKey());

      parameters.update(interval, "nine");
      // Text that does not parse as a number does not fail getInt; getInt returns the parameter's
      // default instead.
      assertThat(parameters.getInt(interval)).isEqualTo(interval.getDefaultValue());
    } finally {
      // Storing the default text is what removes the row, which the assertions after the try block
      // check.
      parameters.update(interval, interval.getDefaultValue().toString());
    }
    assertThat(parameters.getAllSystemParametersRaw()).doesNotContain(interval.getKey());
    assertThat(parameters.getInt(interval)).isEqualTo(interval.getDefaultValue());
  }

  @Test
  public void ackForUnlinkCannotBeTurnedOffWhileEslSecurityIsOn() {
    SystemParameters ack = SystemParameters.ACK_REQUIRED_FOR_UNLINK;
    try {
      parameters.update(SystemParameters.ESL_SECURITY_LEVEL, "1");
      // The refused update throws and leaves the stored value unchanged, so the next line still
      // reads true.
      assertThatThrownBy(() -> parameters.update(ack, "false")).isInstanceOf(SystemParameterValidationException.class);
      assertThat(parameters.getBoolean(ack)).isTrue();

      // The level has to be back at 0 before the same update of the ack parameter is accepted.
      parameters.update(SystemParameters.ESL_SECURITY_LEVEL, "0");
      parameters.update(ack, "false");
      assertThat(parameters.getBoolean(ack)).isFalse();
    } finally {
      parameters.update(SystemParameters.ESL_SECURITY_LEVEL, SystemParameters.ESL_SECURITY_LEVEL.getDefaultValue().toString());
      parameters.update(ack, ack.getDefaultValue().toString());
    }
    assertThat(parameters.getBoolean(ack)).isTrue();
  }
}
