/*
 * Runs store-level scheduled jobs through Jobs.run and checks their effects in the overlay
 * database, the backup folder, the article groups or the job status. Test data carries names made
 * unique per run with random UUIDs or nanoTime, so repeated runs and other tests do not collide.
 * The only helper, batch, saves an overlay print batch dated a given number of days back.
 */
package se.tortevio.job.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.esl.articlegroups.ArticleGroupServiceInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.entity.ArticleGroupConfiguration;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.printstickers.OverlayDBManager;
import se.tortevio.serverapi.enums.PrintState;

/**
 * The scheduled store jobs that work on the database and the subcells.
 */
public class StoreJobsTest {

  @Test
  public void purgeDataRemovesOverlayBatchesOlderThanThePurgeDaysOnly() throws Exception {
    OverlayDBManager overlays = OverlayDBManager.getSingleton();
    // One batch is 40 days old and one is 1 day old. The overlay purge must remove the first and
    // keep the second, so the test relies on the purge days lying between 1 and 40.
    PrintBatchInfo old = batch(overlays, 40);
    PrintBatchInfo recent = batch(overlays, 1);

    // A type that is not the overlay value must leave the overlays untouched, so the 40-day batch
    // survives this run.
    assertThat(Jobs.run(SchedulableJobType.PurgeData, null, Collections.singletonMap(PurgeData.PARAMETER_KEY_TYPE, "OTHER")).getStatus())
        .isEqualTo("SUCCEEDED");
    assertThat(overlays.getPrintBatchInfoObj(old.getBatchID())).isNotNull();

    // With the overlay type the old batch goes, and the recent one must still be there.
    assertThat(Jobs.run(SchedulableJobType.PurgeData, null,
        Collections.singletonMap(PurgeData.PARAMETER_KEY_TYPE, PurgeData.PARAMETER_KEY_TYPE_VALUE_OVERLAY)).getStatus()).isEqualTo("SUCCEEDED");
    assertThat(overlays.getPrintBatchInfoObj(old.getBatchID())).isNull();
    assertThat(overlays.getPrintBatchInfoObj(recent.getBatchID())).isNotNull();
  }

  /**
   * Saves a NEW batch with a unique id, dated daysOld days back. For example, daysOld 40 gives the
   * current time minus 40 × 86,400,000 ms.
   */
  private static PrintBatchInfo batch(OverlayDBManager overlays, int daysOld) {
    PrintBatchInfo batch = new PrintBatchInfo("test-" + UUID.randomUUID(), 1);
    batch.setBatchDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
    batch.setPrintingStatus(PrintState.STATE_NEW);
    overlays.saveBatch(batch);
    return batch;
  }

  @Test
  public void backupDataWritesAFullSystemBackupBesideTheConfiguredBackupFile() throws Exception {
    File target = new File(DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getDatabaseBackupFullFilePath());
    // Takes the configured file name up to its last dot and adds a dash. For example, backup.prc
    // gives the prefix backup-.
    String prefix = target.getName().substring(0, target.getName().lastIndexOf('.')) + "-";
    // Start time with one second of slack, so a file whose modification time is rounded down still
    // counts as made by this run.
    long start = System.currentTimeMillis() - 1000;

    // Without a configuration name the job falls back to the full system backup.
    assertThat(Jobs.run(SchedulableJobType.BackupData, null, Collections.singletonMap(BackupData.PARAMETER_KEY_BACKUP_CONFIGURATION, ""))
        .getStatus()).isEqualTo("SUCCEEDED");
    // Only files in the same folder that have the prefix, end in .prc and are modified after the
    // start count. Older backups therefore do not match, and exactly one new file must exist.
    File[] backups = target.getAbsoluteFile().getParentFile()
        .listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".prc") && new File(dir, name).lastModified() >= start);
    assertThat(backups).hasSize(1);
    assertThat(backups[0].length()).isPositive();
    // Deletes the new backup, so a later run again finds exactly one.
    backups[0].delete();
  }

  @Test
  public void disableSubcellFailsForASubcellThatDoesNotExist() throws Exception {
    // An unknown subcell id fails the job straight away, so the duration 0 never comes into play.
    assertThat(Jobs.run(SchedulableJobType.DisableSubcell, 0,
        Collections.singletonMap(DisableSubcell.PARAMETER_KEY_SUBCELL, "no-such-subcell")).getStatus()).isEqualTo("FAILED");
  }

  @Test
  public void generateArticleGroupsMakesAGroupPerValueOfTheConfiguredProperty() throws Exception {
    // Takes nanoTime modulo one billion, so the group value has at most nine digits, for example
    // AG123456789.
    String group = "AG" + System.nanoTime() % 1_000_000_000L;
    Map<ItemPropertyName, ItemPropertyValue> properties = new HashMap<>();
    properties.put(new ItemPropertyName(SystemDefinedItemProperty.ITEM_GROUP.getName()),
        new ItemPropertyValue(SystemDefinedItemProperty.ITEM_GROUP.getDefaultItemPropertyId(), group));
    // Creates an item whose ITEM_GROUP property holds that value, giving the generator a value to
    // group by.
    RunningServer.bean(ItemServiceInternal.class).createNewItem(new ItemUpdateRequest(new ValidItemId("ag-" + group), properties), new ArrayList<>());
    ArticleGroupServiceInternal groups = RunningServer.bean(ArticleGroupServiceInternal.class);
    // Saves a configuration on the ITEM_GROUP property. The entry returned by saveConfiguration,
    // not the one passed in, supplies the id used below.
    ArticleGroupConfiguration configuration = groups.saveConfiguration(new ArrayList<>(Collections.singletonList(
        new ArticleGroupConfiguration(null, SystemDefinedItemProperty.ITEM_GROUP.getName())))).iterator().next();

    assertThat(Jobs.run(SchedulableJobType.GenerateArticleGroups, null, null).getStatus()).isEqualTo("SUCCEEDED");
    // The groups of that configuration must include one for the new value.
    assertThat(groups.getGroups(configuration.getId())).extracting(ArticleGroup::getPropertyValue).contains(group);
  }

  @Test
  public void irPositionJobsWithNoLabelToSweepFinishWithoutTheCloud() throws Exception {
    TestLabels.store();
    ValidItemId item = new ValidItemId("irpos-" + System.nanoTime());
    // The item is created with no properties, and the job gets only its master id.
    RunningServer.bean(ItemServiceInternal.class).createNewItem(new ItemUpdateRequest(item, new HashMap<>()), new ArrayList<>());
    assertThat(Jobs.run(SchedulableJobType.GenerateIRPosData, null,
        Collections.singletonMap(GenerateIRPosData.PARAMETER_KEY_ITEMS, item.getMasterId())).getStatus()).isEqualTo("SUCCEEDED");
  }

  @Test
  public void generateIrPosDataRefusesAnItemPropertyWithoutItsValueOrAnUnknownParameter() throws Exception {
    // Naming an item property without its value fails the job.
    assertThat(Jobs.run(SchedulableJobType.GenerateIRPosData, null,
        Collections.singletonMap(GenerateIRPosData.PARAMETER_KEY_ITEM_PROPERTY, "ITEM_GROUP")).getStatus()).isEqualTo("FAILED");
    // A parameter key the job does not know also fails it.
    assertThat(Jobs.run(SchedulableJobType.GenerateIRPosData, null,
        Collections.singletonMap("SOMETHING_ELSE", "1")).getStatus()).isEqualTo("FAILED");
  }
}
