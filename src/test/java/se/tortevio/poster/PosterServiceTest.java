/*
 * Exercises the poster service on the running server. The template test shows which template paths
 * resolve and which return null. The second test saves a design, registers a poster with the 9501
 * suffix, creates an item and links it through PricerLabelService. It then waits until the poster
 * service reports that item. A poster id with the 0999 suffix makes getPosterItems throw.
 */
package se.tortevio.poster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Collections;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.poster.PosterTemplate;
import se.tortevio.basesupport.pojo.poster.template.PosterDesign;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.pricerlabel.service.PricerLabelService;

/**
 * The shipped poster template is read from the poster folder; a poster is created, its
 * design saved (which makes the poster model) and given items.
 */
public class PosterServiceTest {

  @Test
  public void theShippedTemplateIsReadFromTheTemplatesFolderOnly() {
    PosterService posters = RunningServer.bean(PosterService.class);
    PosterTemplate template = posters.getPosterTemplateConfiguration("weekly-offers");
    assertThat(template.getName()).isEqualTo("Weekly offers");
    assertThat(template.getNumberOfItems()).isEqualTo(4);
    // A template name with no file behind it yields null, not an exception.
    assertThat(posters.getPosterTemplateConfiguration("weekly-offers-missing")).isNull();
    // A name that steps up and back into the templates folder still resolves.
    assertThat(posters.getPosterTemplateConfiguration("../templates/weekly-offers")).isNotNull();
    // A name climbing out of the templates folder towards the server's config files is refused
    // with null.
    assertThat(posters.getPosterTemplateConfiguration("../../R3Server/config/log4j2.xml")).isNull();
  }

  @Test
  public void aPosterIsCreatedAndGivenItems() throws Exception {
    TestLabels.store();
    PosterServiceInternal posters = RunningServer.bean(PosterServiceInternal.class);
    PosterDesign design = new PosterDesign();
    design.setName("poster-" + System.nanoTime());
    posters.savePosterTemplate(design, false);
    // Divides by 1000 and keeps the remainder below 4_000_000_000, so the twelve-digit field
    // always starts "00"; e.g. 12_345_678_901_234 ns gives 345_678_901 and "P0003456789019501".
    String poster = "P" + String.format("%012d", System.nanoTime() / 1000 % 4_000_000_000L) + "9501";
    RunningServer.bean(PosterConfigurationService.class).createPosterConfiguration(new ESLBarcode(poster), "127.0.0.1", "1.0");
    String item = "poster-item-" + System.nanoTime();
    RunningServer.bean(se.tortevio.esl.backoffice.BackOfficeService.class).updateItem(item, Collections.singletonMap("ITEM_NAME", "Pear"));

    PosterItem posterItem = new PosterItem();
    posterItem.setPosterId(poster);
    posterItem.setItemId(item);
    posterItem.setVisible(true);
    RunningServer.bean(PricerLabelService.class).updatePosterItems(Collections.singletonList(posterItem), new ESLBarcode(poster), null);
    // Waits until the item can be read back, so the exact check below does not race the update.
    TestLabels.await(() -> !posters.getPosterItems(new ESLBarcode(poster)).isEmpty());
    assertThat(posters.getPosterItems(new ESLBarcode(poster))).extracting(PosterItem::getItemId).containsExactly(item);
  }

  @Test
  public void posterItemsOfAnUnknownLabelTypeAreRefused() {
    PosterService posters = RunningServer.bean(PosterService.class);
    // Same id form with suffix "0999", which getPosterItems rejects by throwing.
    String barcode = "A" + String.format("%012d", System.nanoTime() % 1_000_000_000_000L) + "0999";
    assertThatThrownBy(() -> posters.getPosterItems(new ESLBarcode(barcode))).isInstanceOf(UnknownDeviceTypeException.class);
  }
}
