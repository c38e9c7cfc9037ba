/*
 * Tests drop-folder handling in two ways. One test points the active drop folder at a temporary
 * directory, drops two PNGs, waits for a ".r" result file per image, and checks that each image
 * was deleted. The other calls readAndPostImage directly with paths whose names each break one
 * naming rule.
 */
package se.tortevio.esl.imageapi;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.globalenum.DropFolderResult;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.BackOfficeService;

/** Images put into the active drop folder are handled by the DropFolder thread. */
public class DropFolderServiceTest {

  /**
   * Polls up to 100 times at 200 ms, about 20 seconds, while the result file is missing or empty
   * (File.length returns 0 for both), then reads it; if it never appears, readAllBytes throws and
   * the test fails.
   */
  private static String waitForResult(File dir, String base) throws Exception {
    File result = new File(dir, base + ".r");
    for (int i = 0; i < 100 && result.length() == 0; i++) {
      Thread.sleep(200);
    }
    return new String(Files.readAllBytes(result.toPath())).trim();
  }

  @Test
  public void droppedImagesGetAResultFileAndAreRemoved() throws Exception {
    SystemParameterInternal params = RunningServer.bean(SystemParameterInternal.class);
    // nanoTime makes the item ID unique per run; both drop file names are built from it.
    String item = "D" + System.nanoTime();
    // Creates the item named in the first file so that its name is accepted before the image is
    // refused.
    assertThat(RunningServer.bean(BackOfficeService.class).updateItem(item, Collections.singletonMap("ITEM_NAME", "Jam"))).isTrue();
    File dir = Files.createTempDirectory("drop").toFile();
    // Both drop folder parameters are saved here and restored in finally.
    boolean active = params.getBoolean(SystemParameters.DROP_FOLDER_ACTIVE);
    String location = params.getString(SystemParameters.DROP_FOLDER_LOCATION);
    params.update(SystemParameters.DROP_FOLDER_LOCATION, dir.getPath());
    params.update(SystemParameters.DROP_FOLDER_ACTIVE, "true");
    try {
      File image = new File(dir, item + "_0A.png");
      ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
      // No underscore separates item and page, which the handler reports as
      // ERROR_WRONG_FORMAT_NO_DIVIDER.
      File noPage = new File(dir, item + ".png");
      ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", noPage);

      // No item property is named 3x2_0, so the image API refuses the image.
      assertThat(waitForResult(dir, item + "_0A")).isEqualTo(image.getName() + "\t" + DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE);
      // Each result file holds the image's file name, a tab, then the result.
      assertThat(waitForResult(dir, item)).isEqualTo(noPage.getName() + "\t" + DropFolderResult.ERROR_WRONG_FORMAT_NO_DIVIDER);
      // Both images are removed, the refused one as well.
      assertThat(image).doesNotExist();
      assertThat(noPage).doesNotExist();
    } finally {
      params.update(SystemParameters.DROP_FOLDER_ACTIVE, String.valueOf(active));
      params.update(SystemParameters.DROP_FOLDER_LOCATION, location);
    }
  }

  @Test
  public void fileNamesAreCheckedBeforeTheImageIsRead() {
    DropFolderService service = RunningServer.bean(DropFolderService.class);
    // None of these files exists under /x; only the last, well-formed name reaches
    // ERROR_UNABLE_TO_HANDLE_FILE, so the name checks run before any read.
    assertThat(service.readAndPostImage("/x/_1A.png")).isEqualTo(DropFolderResult.ERROR_EMPTY_PART);
    assertThat(service.readAndPostImage("/x/I1_12A.png")).isEqualTo(DropFolderResult.ERROR_WRONG_FORMAT_NO_PAGE_OR_FORMAT);
    assertThat(service.readAndPostImage("/x/I1_AA.png")).isEqualTo(DropFolderResult.ERROR_WRONG_FORMAT_NO_PAGE_NO_NUMERIC);
    assertThat(service.readAndPostImage("/x/I1_1B.png")).isEqualTo(DropFolderResult.ERROR_WRONG_FORMAT_NO_OR_WRONG_ITEM_NAME_FORMAT);
    assertThat(service.readAndPostImage("/x/4G_1X.png")).isEqualTo(DropFolderResult.ERROR_UNABLE_TO_PARSE_HEX_FORMAT);
    assertThat(service.readAndPostImage("/x/missing_1A.png")).isEqualTo(DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE);
  }
}
