/*
 * Stores two texts for locale "fy" through ResourceService and reads them back. It checks that the
 * locale is offered alongside English. It then deletes the texts in a finally block and checks
 * that both the texts and the locale are gone, so a failed assertion leaves no locale behind.
 */
package se.tortevio.resources;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

import se.tortevio.RunningServer;

/** Translations stored per locale: added, offered as a locale, read back and deleted. */
public class ResourceServiceTest {

  @Test
  public void translationsOfALocaleAreStoredOfferedAndDeleted() {
    ResourceService service = RunningServer.bean(ResourceService.class);
    Locale locale = new Locale("fy");
    Properties texts = new Properties();
    texts.setProperty("test.greeting", "Goeie");
    texts.setProperty("test.bye", "Oant sjen");

    service.updateResources(texts, locale);
    try {
      assertThat(service.getResourceBundle(locale)).containsEntry("test.greeting", "Goeie").containsEntry("test.bye", "Oant sjen");
      // English must stay offered next to the added locale.
      assertThat(service.getAvailableLocales()).contains(locale).anyMatch(l -> l.getLanguage().equals("en"));
    } finally {
      service.deleteResources(locale);
    }
    // The bundle is still read for the locale after the delete; only the test key must be absent.
    assertThat(service.getResourceBundle(locale)).doesNotContainKey("test.greeting");
    assertThat(service.getAvailableLocales()).doesNotContain(locale);
  }
}
