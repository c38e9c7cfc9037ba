/*
 * Checks poster records against the running server's poster configuration bean. One test creates a
 * poster under a generated hardware id, reads it back, edits it and deletes it. The other test
 * shows that creating one from a plain ESLBarcode with this id form throws
 * UnknownDeviceTypeException and leaves nothing stored.
 */
package se.tortevio.poster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.esl.type.UnknownDeviceTypeException;

/** Poster devices are stored, edited and removed; one of an unknown device type is refused. */
public class PosterConfigurationServiceTest {

  private final PosterConfigurationServiceInternal service = RunningServer.bean(PosterConfigurationServiceInternal.class);

  private static String hwid() {
    // Builds "C", twelve digits of System.nanoTime and the fixed suffix "0999"; e.g. nanoTime
    // 5_000_000_123_456_789 keeps 123_456_789 and gives "C0001234567890999", so each call yields a
    // different id.
    return "C" + String.format("%012d", System.nanoTime() % 1_000_000_000_000L) + "0999";
  }

  @Test
  public void aPosterIsStoredEditedAndDeleted() throws Exception {
    ValidESLBarcode hwid = new ValidESLBarcode(hwid());
    service.createPoster(new PosterConfiguration(hwid.getBarcode(), "127.0.0.1", "1.2.3"));

    PosterConfiguration stored = service.getPosterConfiguration(hwid);
    assertThat(stored.getIpAddress()).isEqualTo("127.0.0.1");
    assertThat(stored.getPosterVersion()).isEqualTo("1.2.3");

    stored.setAlias("entrance");
    stored.setPosterVersion("unknown");
    // Both fields were changed on the read copy, but the asserts below show that only the alias is
    // written, while the stored version "1.2.3" survives the "unknown" value.
    service.updatePoster(stored, false);
    assertThat(service.getPosterConfiguration(hwid).getAlias()).isEqualTo("entrance");
    assertThat(service.getPosterConfiguration(hwid).getPosterVersion()).isEqualTo("1.2.3");

    service.deletePoster(hwid);
    // A deleted poster is looked up as null rather than by an exception.
    assertThat(service.getPosterConfiguration(hwid)).isNull();
  }

  @Test
  public void aPosterOfAnUnknownDeviceTypeIsRefused() throws Exception {
    String hwid = hwid();
    assertThatThrownBy(() -> service.createPosterConfiguration(new ESLBarcode(hwid), "127.0.0.1", "1.0"))
        .isInstanceOf(UnknownDeviceTypeException.class);
    // The refused create must leave no record behind under the same id.
    assertThat(service.getPosterConfiguration(new ValidESLBarcode(hwid))).isNull();
  }
}
