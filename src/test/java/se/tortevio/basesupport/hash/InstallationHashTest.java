/*
 * Checks the installation hash index in two ways. In a temporary folder it builds, persists and
 * reloads the index in HashIndexer's order (clear history, compare, add, persist) and then expects
 * exactly one modified and one added file. Against the real installation, it runs HashIndexer in a
 * separate JVM and expects the written index to list db/schema.sql.
 */
package se.tortevio.basesupport.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.tortevio.basesupport.hash.InstallationHashCompair.UpdateReason;
import se.tortevio.bootloader.HashIndexer;

public class InstallationHashTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void persistedIndexReportsModifiedAndAddedFiles() throws Exception {
    File root = folder.getRoot();
    File config = new File(root, "R3Server/config/a.xml");
    FileUtils.writeStringToFile(config, "<a/>", StandardCharsets.UTF_8);
    FileUtils.writeStringToFile(new File(root, "R3Server/b.txt"), "b", StandardCharsets.UTF_8);

    // The index as HashIndexer builds it: from a cleared history, then written to disk.
    InstallationHash install = InstallationHash.getInstallationHash(root);
    // A cleared history makes both files new, hence the 2 added files below.
    install.deleteHistory();
    InstallationHashCompair first = InstallationHash.compairFileHashes(UpdateReason.INSTALL, install.getInstallPath(), install.getHistory(), null);
    assertEquals(2, first.getAdded().size());
    install.add(first);
    install.persist();

    FileUtils.writeStringToFile(config, "<a changed=\"1\"/>", StandardCharsets.UTF_8);
    File added = new File(root, "R3Server/c.txt");
    FileUtils.writeStringToFile(added, "c", StandardCharsets.UTF_8);

    // A fresh getInstallationHash reads the persisted index, so the comparison checks what persist
    // wrote, not the in-memory object.
    List<HashFile> history = InstallationHash.getInstallationHash(root).getHistory();
    InstallationHashCompair second = InstallationHash.compairFileHashes(UpdateReason.INSTALL, root, history, null);

    assertEquals(1, second.getModified().size());
    // Comparing absolute files keeps the check independent of how the result stores its paths.
    assertEquals(config.getAbsoluteFile(), second.getModified().get(0).getDfile().getAbsoluteFile());
    assertEquals(1, second.getAdded().size());
    assertEquals(added.getAbsoluteFile(), second.getAdded().get(0).getDfile().getAbsoluteFile());
  }

  /** As the README runs it: in R3Server of the repository, while the project's database instance runs. */
  @Test
  public void hashIndexerWritesTheIndexOfTheReadmeInstallation() throws Exception {
    File root = new File(System.getenv("PRICER_HOME"));
    File index = new File(root, ".pricerInstallHash");
    // Deleting it first means the index read below can only come from this run.
    index.delete();
    // Uses the same java binary and classpath as the test and runs in R3Server, as the README
    // does, with the child's output going to the test log.
    Process indexer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), HashIndexer.class.getName(), "install").directory(new File(root, "R3Server")).inheritIO().start();

    assertEquals(0, indexer.waitFor());
    assertTrue(FileUtils.readFileToString(index, StandardCharsets.UTF_8).contains(new File(root, "db/schema.sql").getAbsolutePath()));
  }
}
