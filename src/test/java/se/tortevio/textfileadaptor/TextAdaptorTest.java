/*
 * Checks the text adaptor against a running server. Each test opens a configuration tab and fills
 * its ConfigData with a scan method, a folder, a file pattern, a separator and field mappings. It
 * submits the data with updateConfiguration, which gives null when the data is accepted and an
 * error text when it is refused, and deletes the tab in finally. Two tests place a
 * semicolon-separated file and poll for up to about 30 seconds for the result. The third test only
 * checks the refusal messages.
 */
package se.tortevio.textfileadaptor;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.stubs.FtpStandIn;

/** A text file matching a configuration's pattern in its scan folder, or fetched from its FTP server, updates the items. */
public class TextAdaptorTest {

  /**
   * Maps one item property to a field expression. The tests use a field index counted from 1: with
   * row "id;Pear", "1" gives the id and "2" gives Pear.
   */
  private static FieldProperty field(String property, String expression) {
    FieldProperty field = new FieldProperty();
    field.setItemProperty(property);
    field.setFieldExpression(expression);
    return field;
  }

  @Test
  public void dataFileInTheScanFolderUpdatesItems() throws Exception {
    TextAdaptorSubsystem adaptor = RunningServer.bean(TextAdaptorSubsystem.class);
    File dir = Files.createTempDirectory("ta").toFile();
    // The id is unique, so the item cannot exist before the file is read; if it already existed,
    // the polling loop would end at once.
    String id = "T" + System.nanoTime();
    int tab = adaptor.createConfiguration();
    try {
      ConfigData config = adaptor.getConfiguration(tab);
      config.setScanFolderPath(dir.getPath());
      config.setFileNamePattern("items_*.txt");
      config.setFieldSeparator(";");
      config.setNumberOfFieldsPerRow(2);
      config.setFieldProperties(new ArrayList<>(java.util.Arrays.asList(field("ITEMID", "1"), field("ITEM_NAME", "2"))));
      assertThat(adaptor.updateConfiguration(config)).isNull();

      // The name matches the items_*.txt pattern. The row has two fields, as the configuration
      // requires, and ends with CRLF.
      Files.write(new File(dir, "items_1.txt").toPath(), (id + ";Pear\r\n").getBytes());

      ItemServiceInternal items = RunningServer.bean(ItemServiceInternal.class);
      // Polls at most 150 times, 200 ms apart, which is about 30 s. If the item never appears, the
      // loop simply ends and the assertion below fails.
      for (int i = 0; i < 150 && !items.itemExists(new ItemId(id)); i++) {
        Thread.sleep(200);
      }
      assertThat(items.getItem(new ItemId(id)).getItemName()).isEqualTo("Pear");
    } finally {
      adaptor.deleteConfiguration(tab);
    }
  }

  @Test
  public void dataFileOnTheFtpServerIsFetchedAndBecomesItemsWithAResultFile() throws Exception {
    TextAdaptorSubsystem adaptor = RunningServer.bean(TextAdaptorSubsystem.class);
    File served = Files.createTempDirectory("ftp").toFile();
    File dir = Files.createTempDirectory("ta").toFile();
    new File(served, "prices").mkdirs();
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    FtpServer ftp = FtpStandIn.start(port, served, "backoffice", "secret");
    String id = "F" + System.nanoTime();
    int tab = adaptor.createConfiguration();
    try {
      File onServer = new File(served, "prices/items_2.txt");
      // The data file is placed on the server before the configuration is saved, so it is already
      // there on the first fetch.
      Files.write(onServer.toPath(), (id + ";Plum\r\n").getBytes());
      ConfigData config = adaptor.getConfiguration(tab);
      config.setScanMethod(Configuration.SCANMETHODFTPSERVER);
      // The FTP directory is given as a URL with host, port and the prices folder under the served
      // root.
      config.setFtpDirectory("ftp://127.0.0.1:" + port + "/prices");
      config.setFtpUsername("backoffice");
      config.setFtpPassword("secret");
      // In FTP mode the local scan folder still receives output: the result is expected under
      // results/ with the file name plus ".r7".
      config.setScanFolderPath(dir.getPath());
      config.setFileNamePattern("items_*.txt");
      config.setFieldSeparator(";");
      config.setNumberOfFieldsPerRow(2);
      config.setFieldProperties(new ArrayList<>(java.util.Arrays.asList(field("ITEMID", "1"), field("ITEM_NAME", "2"))));
      assertThat(adaptor.updateConfiguration(config)).isNull();

      File result = new File(dir, "results/items_2.txt.r7");
      // The test waits for the result file rather than for the item, because that file marks the
      // end of processing.
      for (int i = 0; i < 150 && !result.exists(); i++) {
        Thread.sleep(200);
      }
      assertThat(RunningServer.bean(ItemServiceInternal.class).getItem(new ItemId(id)).getItemName()).isEqualTo("Plum");
      assertThat(result).exists();
      // The fetched file must be gone from the server, so the fetch removes it.
      assertThat(onServer).doesNotExist();
    } finally {
      adaptor.deleteConfiguration(tab);
      ftp.stop();
    }
  }

  @Test
  public void invalidConfigurationsAreRefused() throws Exception {
    TextAdaptorSubsystem adaptor = RunningServer.bean(TextAdaptorSubsystem.class);
    int tab = adaptor.createConfiguration();
    try {
      ConfigData config = adaptor.getConfiguration(tab);
      // A mapping without ITEMID is refused. The same ConfigData object is reused for the second
      // check.
      config.setFieldProperties(new ArrayList<>(java.util.Arrays.asList(field("ITEM_NAME", "2"))));
      assertThat(adaptor.updateConfiguration(config)).contains("ItemId must be present");
      // "1-3" is a range, not a single integer index, so this mapping is refused too.
      config.setFieldProperties(new ArrayList<>(java.util.Arrays.asList(field("ITEMID", "1-3"))));
      assertThat(adaptor.updateConfiguration(config)).contains("integer index");
    } finally {
      adaptor.deleteConfiguration(tab);
    }
  }
}
