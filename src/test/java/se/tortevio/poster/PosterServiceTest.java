package se.tortevio.poster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterTemplate;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.esl.type.UnknownDeviceTypeException;

/** J22: poster template configurations are read from the poster folder; poster items need a known label type. */
public class PosterServiceTest {

  @Test
  public void templateConfigurationIsReadFromTheTemplatesFolderOnly() throws Exception {
    PosterService posters = RunningServer.bean(PosterService.class);
    File templates = new File(R3ServerFileUtil.R3Folder.POSTER_CONF.getFolder(), "templates");
    templates.mkdirs();
    String name = "test-" + System.nanoTime();
    File file = new File(templates, name);
    Files.write(file.toPath(), "name=Weekly offers\nnumberOfItems=4\n".getBytes());
    try {
      PosterTemplate template = posters.getPosterTemplateConfiguration(name);
      assertThat(template.getName()).isEqualTo("Weekly offers");
      assertThat(template.getNumberOfItems()).isEqualTo(4);
      assertThat(posters.getPosterTemplateConfiguration(name + "-missing")).isNull();
      assertThat(posters.getPosterTemplateConfiguration("../templates/" + name)).isNotNull();
      assertThat(posters.getPosterTemplateConfiguration("../../R3Server/config/log4j2.xml")).isNull();
    } finally {
      file.delete();
    }
  }

  @Test
  public void posterItemsOfAnUnknownLabelTypeAreRefused() {
    PosterService posters = RunningServer.bean(PosterService.class);
    String barcode = "A" + String.format("%012d", System.nanoTime() % 1_000_000_000_000L) + "0001";
    assertThatThrownBy(() -> posters.getPosterItems(new ESLBarcode(barcode))).isInstanceOf(UnknownDeviceTypeException.class);
  }
}
