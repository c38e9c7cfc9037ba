/*
 * Tests the PRC install of the running server. Each install test writes a temporary jar whose
 * manifest carries a name, a format version and a build number, passes its path to
 * PrcServiceImpl.install, and checks the boolean result against the stored installed-configuration
 * checksum and the prc_history table. Every install test saves the checksum first and, in a
 * finally block, restores it and deletes the history rows under its random customer name, so later
 * tests start from the earlier state. The other two tests check that conversion ids map back to
 * their own conversion after a product update, and that the console log configuration sends this
 * class's log to standard out.
 */
package se.tortevio.prc_new;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.Test;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLConversionArgument;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.eslconfig.rnc.Conversion;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

/**
 * The PRC install that "Server prc file" runs before it exits with 0 (true) or 1 (false).
 * Server.main itself ends the JVM, so the install is called on the running server's bean.
 */
public class PrcServiceImplTest {

  @Test
  public void installsAPrcOfThisBuildAndRefusesAnotherBuild() throws Exception {
    PrcServiceImpl prcService = RunningServer.bean(PrcServiceImpl.class);
    SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
    // The random name is the only key used to find and later delete this test's history rows, so
    // rows from other runs are never touched.
    String name = "install-" + UUID.randomUUID();
    // The value saved here is compared after the refused install and written back in the finally
    // block.
    String before = parameters.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM);
    try {
      // Prefixing "not-" gives a build number that differs from the server's, for example
      // "not-1234" against "1234".
      File other = prc(name, "not-" + VersionParser.getServerVersion().getBuildNumber());
      assertThat(prcService.install(other.getPath())).isFalse();
      // A refused install must leave the stored checksum exactly as it was.
      assertThat(parameters.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM)).isEqualTo(before);

      File prc = prc(name, VersionParser.getServerVersion().getBuildNumber());
      assertThat(prcService.install(prc.getPath())).isTrue();
      // The stored checksum is the SHA-1 of the whole .prc file, written as the hex string from
      // Guava's HashCode.toString.
      assertThat(parameters.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM))
          .isEqualTo(Files.hash(prc, Hashing.sha1()).toString());
      // The history row for this customer name records the build number read from the manifest.
      assertThat(TestDb.value("SELECT BUILD_NUMBER FROM prc_history WHERE CUSTOMER = ?", name))
          .isEqualTo(VersionParser.getServerVersion().getBuildNumber());
    } finally {
      parameters.update(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM, before);
      TestDb.update("DELETE FROM prc_history WHERE CUSTOMER = ?", name);
    }
  }

  /** A PRC whose text adaptor settings cannot be read is not installed (exit 1). */
  @Test
  public void aPrcWithUnreadableTextAdaptorSettingsIsNotInstalled() throws Exception {
    PrcServiceImpl prcService = RunningServer.bean(PrcServiceImpl.class);
    SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
    String before = parameters.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM);
    String name = "install-" + UUID.randomUUID();
    try {
      // The entry's text "not json" stands in the place of the text adaptor settings, so reading
      // them must fail and the install must return false.
      File prc = prc(name, VersionParser.getServerVersion().getBuildNumber(), "TableData/TextAdapter.json", "not json");
      assertThat(prcService.install(prc.getPath())).isFalse();
      assertThat(parameters.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM)).isEqualTo(before);
    } finally {
      parameters.update(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM, before);
      TestDb.update("DELETE FROM prc_history WHERE CUSTOMER = ?", name);
    }
  }

  /** A database script of the PRC runs whole, also where a comment or a statement has a line of one character. */
  @Test
  public void runsTheDatabaseScriptsOfAPrc() throws Exception {
    PrcServiceImpl prcService = RunningServer.bean(PrcServiceImpl.class);
    SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
    String name = "install-" + UUID.randomUUID();
    String before = parameters.getString(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM);
    // The script starts with a block comment and splits one INSERT over several lines. Its "(" and
    // ")" lines are one character long, and the whole statement must still run as one.
    String script = "/*\n *\n * Adds a history row.\n */\nINSERT INTO prc_history\n(\nCUSTOMER, AUTHOR\n)\nVALUES ('" + name + "', 'script');\n";
    try {
      assertThat(prcService.install(prc(name, VersionParser.getServerVersion().getBuildNumber(), "Database Scripts/history.sql", script).getPath())).isTrue();
      // Only the script can write AUTHOR 'script', so finding this row proves the script ran. The
      // finally block deletes it by CUSTOMER.
      assertThat(TestDb.value("SELECT AUTHOR FROM prc_history WHERE CUSTOMER = ? AND AUTHOR = 'script'", name)).isEqualTo("script");
    } finally {
      parameters.update(SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM, before);
      TestDb.update("DELETE FROM prc_history WHERE CUSTOMER = ?", name);
    }
  }

  /** Each conversion id that a product update stores names the conversion of its own field, presentation and place. */
  @Test
  public void eachStoredConversionIdNamesItsOwnConversion() throws Exception {
    TestLabels.configuration();
    ESLConfigurationServiceInternal configurations = RunningServer.bean(ESLConfigurationServiceInternal.class);
    // The id of the first product in the full configuration picks which product the test changes
    // and later restores.
    ESLProduct original = configurations.getFullConfig().getCiToESLProduct().values().iterator().next();
    ESLProduct product = configurations.getFullConfig().getCiToESLProduct().get(original.getId());
    // One presentation converted twice, by conversions that differ in their argument.
    ESLFieldPresentation presentation = product.getAllModels().get(0).getAllViews().get(0).getFields().get(0).getPresentation(0);
    // Both conversions use the same class and differ only in their argument, so an id that pointed
    // at the wrong ordinal would meet an unequal conversion.
    for (String argument : new String[] {"first", "second"}) {
      ESLConversion conversion = new ESLConversion(Unchanged.class.getName());
      conversion.addArgument(new ESLConversionArgument(argument, null));
      presentation.addConversion(conversion);
    }
    try {
      // As the ESL configuration import of a PRC updates a product.
      configurations.updateEslConfig(product, true);
      ESLConfig config = configurations.getFullConfig();
      assertThat(config.getConversionIdToESLConversion()).isNotEmpty();
      // For every stored id, the test looks up the field by getFieldId, the presentation by
      // getPresScrollSequence, and the list position by getOrdinal. The conversion found there
      // must equal the one stored under that id.
      config.getConversionIdToESLConversion().forEach((id, conversion) -> assertThat(conversion).as(id.toString()).isEqualTo(
          config.getCiToESLField().get(id.getFieldId()).getPresentation(id.getPresScrollSequence()).getAllConversionsImmutable().get(id.getOrdinal())));
    } finally {
      // Writes the product back as first read, so the two added conversions do not stay in the
      // configuration.
      configurations.updateEslConfig(original, true);
    }
  }

  /** Before the install, Server.main switches logging to config/log4j2-console.xml: the install's log goes to the console. */
  @Test
  public void prcModeLoggingWritesTheInstallLogToTheConsole() {
    // The file that Server.main switches to: log4j2-console.xml in the server's config folder.
    File file = new File(R3ServerFileUtil.R3Folder.CONFIG.getAbsolutePath() + File.separator + "log4j2-console.xml");
    // A context of its own, so the running server keeps its logging.
    LoggerContext context = new LoggerContext("prc");
    try {
      // Setting the location reconfigures only this separate context from the file.
      context.setConfigLocation(file.toURI());
      Configuration configuration = context.getConfiguration();
      // Checks that the file was really loaded and not a default configuration.
      assertThat(configuration.getConfigurationSource().getFile()).isEqualTo(file);
      assertThat(context.getLogger(PrcServiceImpl.class.getName()).isInfoEnabled()).isTrue();
      // The logger for PrcServiceImpl must have exactly one appender. The cast makes any appender
      // that is not a ConsoleAppender fail the test, and the target must be SYSTEM_OUT.
      assertThat(configuration.getLoggerConfig(PrcServiceImpl.class.getName()).getAppenders().values())
          .hasSize(1).allSatisfy(a -> assertThat(((ConsoleAppender) a).getTarget()).isEqualTo(ConsoleAppender.Target.SYSTEM_OUT));
    } finally {
      // Stopping the context releases what it started. The server's own context is untouched.
      context.stop();
    }
  }

  /** entry: an entry's name and its text, if any. */
  private static File prc(String name, String buildNumber, String... entry) throws Exception {
    // The manifest holds the three attributes the install reads: Prc-Version, Prc-Name and
    // Build-Number.
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue("Prc-Version", "1.1");
    attributes.putValue("Prc-Name", name);
    attributes.putValue("Build-Number", buildNumber);
    // The file is deleted when the JVM exits, so repeated runs leave no .prc files behind.
    File file = File.createTempFile("install-", ".prc");
    file.deleteOnExit();
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest)) {
      // Only entry[0] (the name) and entry[1] (the text) are used. With no entry given, the jar
      // holds only the manifest.
      if (entry.length > 0) {
        jar.putNextEntry(new JarEntry(entry[0]));
        jar.write(entry[1].getBytes("UTF-8"));
      }
    }
    return file;
  }

  /** A conversion class of the label configuration that keeps the text. */
  public static class Unchanged implements Conversion {

    @Override
    public Object execute(String text, Map<ItemPropertyName, String> itemProperties, Map<String, String> globalParameters,
        List<Object> arguments) {
      // Returns the text unchanged and ignores the arguments, so the two test conversions act
      // alike and differ only in what they store.
      return text;
    }
  }
}
