/*
 * Sets a global parameter under a random key, reloads and finds it. It then offers a list holding
 * one key twice and checks that, after the refusal and a reload, the stored list equals the one
 * read before. The finally block deletes the random key straight from the globalparameter table
 * and reloads, so later tests see the original set.
 */
package se.tortevio.global;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

/**
 * Global parameters set through the API service are stored, and a list with a duplicate key
 * is refused before the stored set is replaced.
 */
public class ServerPropertyServiceImplTest {

  @Test
  public void setParameterIsStoredAndDuplicateKeysAreRefused() throws Exception {
    ServerPropertyServiceInternal properties = RunningServer.bean(ServerPropertyServiceInternal.class);
    String key = "test-" + UUID.randomUUID();
    try {
      properties.setProperty(key, "one");
      // Reloading before the read makes the check depend on what was stored.
      properties.reload();
      assertThat(properties.getAllGlobalParameters()).contains(new GlobalParameter(key, "one"));

      List<GlobalParameter> before = properties.getAllGlobalParameters();
      assertThatThrownBy(() -> properties.setGlobalParameters(Arrays.asList(new GlobalParameter("duplicate", "1"),
          new GlobalParameter("duplicate", "2")))).isInstanceOf(ApiConstraintViolationException.class);
      properties.reload();
      assertThat(properties.getAllGlobalParameters()).isEqualTo(before);
    } finally {
      TestDb.update("DELETE FROM globalparameter WHERE PARAMETER = ?", key);
      properties.reload();
    }
  }
}
