/*
 * Builds a PRC archive, which is a zip put together in a per-run work folder under the PRC folder.
 * The work folder starts from a skeleton zip and is filled with installation files reported as
 * added or modified against the stored hash history, serialized configuration dumps, table dumps
 * and extra files, plus a jar-style manifest. Callers call setConfig and then genPrcFile.
 * genPrcFile deletes older archives of the same name, prepares the work folder, then runs either
 * the backup or the configuration path on a worker thread that sets completed when it ends. Both
 * paths finish with setManifest and then cleanup, which zips the work folder into prcFile and
 * deletes it. The file name and work folder both depend on a suffix fixed when the instance is
 * created, so each instance serves a single run.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.hash.HashFile;
import se.tortevio.basesupport.hash.InstallationHash;
import se.tortevio.basesupport.hash.InstallationHashCompair;
import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.esl.driver.ServerDeviceCapabilityReader;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.eslconfig.configpojo.ESLConfigExport;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.poster.PosterServiceInternal;
import se.tortevio.prc_new.beans.PrintHost;
import se.tortevio.prc_new.beans.PrintModel;
import se.tortevio.prc_new.hash.ConfigurationFilter;
import se.tortevio.prc_new.hash.DeviceLayoutFilter;
import se.tortevio.prc_new.installer.PrcPaths;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.textfileadaptor.TextAdapterConfigService;
import se.tortevio.webserver.UiConfigurationServiceInternal;

@Service
@Scope("prototype") // use each creator only once!
public class PrcCreator {

    final private static Logger log = LogManager.getLogger(PrcCreator.class);

    /**
     * Has to be set through setConfig before genPrcFile runs; only a null type is checked, and a
     * missing config fails with a NullPointerException on first use.
     */
    private PricerPrcConfiguration config;
    /**
     * Target archive path, assigned by setupTargetFileAndTempFolder and reassigned by the worker
     * thread to the value the generator returns, which is this same field.
     */
    private File prcFile;
    /**
     * Points at the same path getPrcWorkFolder builds; the manifest and the zip step read it
     * directly.
     */
    private File tmpPrcFolder;
    /**
     * Computed once per instance; it names both the archive and the work folder, and its character
     * shape is what removeOldFilesOfSameTypeIfExisting matches against.
     */
    private String uniqueFileSuffix = FileDirUtils.getFileDateSuffix();
    /**
     * Starts false, so isRunning reports true even before genPrcFile has been called.
     */
    private boolean completed = false;


    private final ItemPropertyServiceInternal itemPropertyService;
    private final ESLConfigurationServiceInternal configService;
    private final PrinterConfigurationServiceInternal printerService;
    private final PosterServiceInternal posterService;
    private final ServerDeviceCapabilityReader deviceCapabilityReader;
    private final TextAdapterConfigService textAdapterConfigService;
    private final UiConfigurationServiceInternal uiConfigurationService;

    @Autowired
    public PrcCreator(ItemPropertyServiceInternal itemPropertyService,
        ESLConfigurationServiceInternal configService,
        PrinterConfigurationServiceInternal printerService,
        PosterServiceInternal posterService,
        ServerDeviceCapabilityReader deviceCapabilityReader,
        TextAdapterConfigService textAdapterConfigService,
        UiConfigurationServiceInternal uiConfigurationService) {

        this.itemPropertyService = itemPropertyService;
        this.configService = configService;
        this.printerService = printerService;
        this.posterService = posterService;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.textAdapterConfigService = textAdapterConfigService;
        this.uiConfigurationService = uiConfigurationService;
    }


    /**
     * With asynchronous false the caller blocks on join and gets the finished archive. With true
     * it returns at once with the target path while the archive is still being built, and callers
     * poll isRunning. If the join is interrupted, the path is still returned even though the
     * thread may not have finished.
     */
    public File genPrcFile(boolean asynchronous) {

        // Checked before anything touches the disk, so a typeless config deletes no earlier
        // archives.
        if(config.getType() == null) throw new IllegalStateException("Incoming PRC is of unknown type (NULL)");

        // The new archive is written only by cleanup at the very end, so it can never be caught by
        // this deletion even though its name matches the same pattern.
        removeOldFilesOfSameTypeIfExisting();
        setupTargetFileAndTempFolder();

        Thread t = new Thread(() -> {
            try {
                // Any type other than these two builds nothing; the thread just ends, and prcFile
                // keeps the path from setup although no file is written there.
                switch (config.getType()) {
                    case BACKUP:
                        prcFile = genBackupPrcFile();
                        break;
                    case CONFIGURATION:
                        prcFile = genConfigPrcFile();
                        break;
                }
            } finally {
                // In finally so completed turns true even when generation throws, otherwise
                // isRunning would report true forever.
                completed = true;
            }
        }, "PrcCreator");

        t.start();

        if(!asynchronous) {
            try {
                t.join();
            } catch (InterruptedException ex) {
                log.warn("L52213 : Thread join was interrupted.", ex);
            }
        }

        return prcFile;
    }

    private void removeOldFilesOfSameTypeIfExisting() {
        File prcFolder = getPrcFolder();

        // Pattern.quote makes regex characters in the name literal. Only files named like the ones
        // setupTargetFileAndTempFolder creates match, e.g. "Daily" matches "Daily_<suffix>.prc"
        // but not "DailyFull_<suffix>.prc".
        File[] files = prcFolder.listFiles((dir, name) -> name.matches(Pattern.quote(config.getName())
            + "_" + suffixShape(uniqueFileSuffix) + Pattern.quote(".prc")));
        // A failed delete is only logged, and generation goes on with the old archive left in
        // place.
        for (File f : files) {
            if(!f.delete()) log.warn("L45060 : Failed deleting old prc file {}", f.getName());
        }
    }

    /**
     * Each enabled section of the config either copies files into the work folder or adds table
     * names to tablesToDump, and all collected tables are dumped in one call near the end. The
     * types and models lists stay empty unless the ESL section runs, leaving Prc-Types and
     * Prc-Models blank in the manifest.
     */
    public File genConfigPrcFile() {

        // Absolute root that the installation hash history is compared against.
        File pricerHome = R3ServerFileUtil.R3Folder.PRICER_HOME.getFolder().getAbsoluteFile();
        InstallationHash installHash = InstallationHash.getInstallationHash(pricerHome);

        List<String> tablesToDump = new ArrayList<>();

        List<ESLType> types = new ArrayList<>();
        List<ESLModel> models = new ArrayList<>();

        if(config.isSystemConfig()) {

            tablesToDump.addAll(PrcTableUtil.getSystemConfigTables());

            log.debug("D36955 : installHash at: "+installHash.getStoragePath()+", "+installHash.getHistory().size());
            // Compares current files under pricerHome with the hash history, limited by
            // ConfigurationFilter; the added and modified files are then copied.
            InstallationHashCompair diff = InstallationHash.compairFileHashes(
                InstallationHashCompair.UpdateReason.B4_APPLY_UPDATE,
                pricerHome,
                installHash.getHistory(),
                new ConfigurationFilter()
            );
            log.debug("D36947 : enter insert diff: added: "+diff.getAdded().size()+" mod: "+diff.getModified().size());
            insertHashFiles(diff, getPrcWorkFolder());

            List<? extends PrintHostConfiguration> printerConfiguration = printerService.getPrinterConfiguration();
            List<PrintHost> printconf = new ArrayList<>();
            // Each model id is resolved to its model name through configService, so the dump
            // stores names rather than ids.
            for (PrintHostConfiguration phc : printerConfiguration) {
                PrintHost ph = new PrintHost(phc.getHostname(), phc.getSubcell(), phc.getAlias());
                for (PrintModelConfiguration pmc : phc.getPrintModelConfigurations()) {
                    ESLModel eslModel = configService.getModel(new ConfigId(pmc.getModel()));
                    String model = eslModel.getName();
                    PrintModel pm = new PrintModel(pmc.isDefaultModel(), model
                        , pmc.getPrinter(), pmc.getStickerSize());
                    ph.addModel(pm);
                }
                printconf.add(ph);
            }

            // Java-serialized list of PrintHost beans; an IOException is logged and the run
            // continues without this dump.
            try (OutputStream os = new FileOutputStream(getPrintConfigDumpFilePath())) {
                try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
                    oos.writeObject(printconf);
                }
            } catch (IOException e) {
                log.error("E80063 : IOException while writing PrinterConfiguration!" + e.getMessage(), e);
            }

            // Text adapter and web UI configurations are exported as JSON through TableDataAsJson,
            // each fed by the service getter and given a table label.
            TableDataAsJson.exportToFile(new File(getTextAdapterDumpFilePath()),
                textAdapterConfigService::getAllConfigurations, "TEXTADAPTERCONFIGURATION");
            TableDataAsJson.exportToFile(new File(getWebUIConfigDumpFilePath()),
                uiConfigurationService::getAllFromDb, "WEBUICONFIG");
        }

        if(config.isEslConfig()) {

            // A second comparison, this time limited by DeviceLayoutFilter, copies device layout
            // files into the same work folder.
            InstallationHashCompair diff = InstallationHash.compairFileHashes(
                InstallationHashCompair.UpdateReason.B4_APPLY_UPDATE,
                pricerHome,
                installHash.getHistory(),
                new DeviceLayoutFilter()
            );
            insertHashFiles(diff, getPrcWorkFolder());

            itemPropertyService.exportToFile(new File(getItemPropertiesDumpFilePath()));

            ESLConfig eslConfig = configService.getFullConfig();
            // Poster configs are dropped before export, so they are not in EslConfig.dat and not
            // in the types and models gathered below; poster designs go out separately through
            // savePosterDesigns.
            eslConfig.removePosterConfigs();
            // Types and models are gathered only for the manifest; a type shared by two products
            // is listed twice, and disabled models are included.
            for (ESLProduct m : eslConfig.getCiToESLProduct().values()) {
                types.addAll(m.getConnectedEslTypesImmutable());
                models.addAll(m.getAllModelsIncludingDisabled());
            }
            ESLConfigExport eslConfExp = new ESLConfigExport(eslConfig);
            try (OutputStream os = new FileOutputStream(getEslConfigDumpFilePath())) {
                try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
                    oos.writeObject(eslConfExp);
                }
            } catch (IOException ex) {
                log.error("E90060 : IOException while writing ItemPropertyDump!" + ex.getMessage(), ex);
            }

            // Copied only when the fonts folder exists.
            if(R3ServerFileUtil.R3Folder.FONTS.getFolder().exists())
                insertFile(R3ServerFileUtil.R3Folder.FONTS.getFolder(), getPrcWorkFolder());

            List<File> drivers = deviceCapabilityReader.getUpgradedDriversAndFonts();
            if(!drivers.isEmpty())
                insertFiles(drivers, getPrcWorkFolder());

            tablesToDump.addAll(PrcTableUtil.getEslConfigTables());
        }

        // Poster designs, item data, link data, infrastructure and history are independent flags
        // and can be combined with any section above.
        if(config.isPosterDesign()) savePosterDesigns();

        if(config.isItemData()) tablesToDump.addAll(PrcTableUtil.getItemDataTables());
        if(config.isEslLinkData()) tablesToDump.addAll(PrcTableUtil.getEslLinkDataTables());
        if(config.isInfrastructure()) tablesToDump.addAll(PrcTableUtil.getInfraTables());
        if(config.isHistory()) tablesToDump.addAll(PrcTableUtil.getHistoryTables());


        // Runs even when no section added tables, with an empty list.
        PrcTableUtil.dumpTableData(tablesToDump, getPrcWorkFolder());


        if (config.getExtraFiles().size()>0) {
            insertFiles(config.getExtraFiles(), getPrcWorkFolder());
        }
        // Each extra table is dumped with its CREATE statement and data but without a DROP
        // statement.
        if (config.getExtraDbTables().size()>0) {
            for (String name : config.getExtraDbTables()) {
                genTableDump(name, true, false, true);
            }
        }
        // Has to run before cleanup, because cleanup zips and then deletes the work folder that
        // holds META-INF.
        setManifest(config, types, models);
        cleanup();
        return prcFile;
    }

    /**
     * Builds an id-to-name map first so PosterSwitcherRuleSerializer can write referenced
     * templates by name. All templates are then written as JSON through the custom serializers,
     * even though the file ends in .dat. Write errors are only logged.
     */
    private void savePosterDesigns() {

        Collection<PosterTemplateBase> posterDesigns = posterService.getAllPosterTemplates();
        Map<Integer, String> idToNameMap = new HashMap<>();
        for (PosterTemplateBase template : posterDesigns) idToNameMap.put(template.getId(),template.getName());

        try (OutputStream os = new FileOutputStream(getPosterDesignDumpFilePath())) {
            ObjectMapper mapper = new ObjectMapper();
            SimpleModule testModule = new
                SimpleModule("DMTemplates", new Version(1, 0, 0, null));
            testModule.addSerializer(new PosterDesignSerializer());
            testModule.addSerializer(new PosterSwitcherSerializer());
            testModule.addSerializer(new PosterSwitcherRuleSerializer(idToNameMap));
            mapper.registerModule(testModule);
            mapper.writeValue(os, posterDesigns);

        } catch (IOException e) {
            log.error("L52255 : Exception while writing poster designs.", e);
        }

    }

    /**
     * Backup path. It dumps the whole database into the work folder, adds logs when enabled, adds
     * installation files that differ from the hash history, upgraded drivers and fonts, and extra
     * files. The ESL configuration is read only to fill the manifest's type and model lists, and
     * no ESL config dump is written here.
     */
    public File genBackupPrcFile() {

        File pricerHome = R3ServerFileUtil.R3Folder.PRICER_HOME.getFolder().getAbsoluteFile();
        InstallationHash installHash = InstallationHash.getInstallationHash(pricerHome);

        List<ESLType> types = new ArrayList<>();
        List<ESLModel> models = new ArrayList<>();

        // Dump R3 db
        DatabaseDumpUtil dbDumper = new DatabaseDumpUtil(tmpPrcFolder);
        // A failed database dump is logged, and the archive is still built without it.
        if(!dbDumper.dump()) log.error("E80091 : Failed to dump database!");

        // Insert log files
        if(config.isLogs()) {
            // The whole logs folder is copied.
            insertFile(R3ServerFileUtil.R3Folder.LOGS.getFolder(), getPrcWorkFolder());
        }

        // Insert installation files
        log.debug("D80089 : installHash at: "+installHash.getStoragePath()+", "+installHash.getHistory().size());
        // Same ConfigurationFilter comparison as the system-config section of genConfigPrcFile.
        InstallationHashCompair diff = InstallationHash.compairFileHashes(
            InstallationHashCompair.UpdateReason.B4_APPLY_UPDATE,
            pricerHome,
            installHash.getHistory(),
            new ConfigurationFilter()
        );
        log.debug("D80090 : enter insert diff: added: "+diff.getAdded().size()+" mod: "+diff.getModified().size());
        insertHashFiles(diff, getPrcWorkFolder());

        // Insert upgraded drivers and fonts
        List<File> drivers = deviceCapabilityReader.getUpgradedDriversAndFonts();
        if(!drivers.isEmpty()) insertFiles(drivers, getPrcWorkFolder());

        // Insert extra files
        if (config.getExtraFiles().size()>0)
            insertFiles(config.getExtraFiles(), getPrcWorkFolder());

        ESLConfig eslConfig = configService.getFullConfig();
        // Removing poster configs first keeps the manifest lists consistent with those written by
        // genConfigPrcFile.
        eslConfig.removePosterConfigs();

        for (ESLProduct m : eslConfig.getCiToESLProduct().values()) {
            types.addAll(m.getConnectedEslTypesImmutable());
            models.addAll(m.getAllModelsIncludingDisabled());
        }

        setManifest(config, types, models);

        cleanup();

        return prcFile;
    }

    /**
     * Zips the entire work folder, including META-INF, into prcFile. The folder is deleted only
     * after the zip succeeds, because an exception skips the delete. On failure it returns false
     * and the work folder may stay on disk.
     */
    protected boolean cleanup() {
        try {
            // Zip and delete work folder
            FileDirUtils.zipAll(tmpPrcFolder.getAbsolutePath(), prcFile.getAbsolutePath());
            FileDirUtils.deleteDirectory(getPrcWorkFolder());
        } catch (IOException e) {
            log.error("E36562 : Error while creating prc zip file or cleaning up ", e);
            return false;
        }
        return true;
    }

    /**
     * Turns the suffix into a regex that keeps only its character classes: digits become \d,
     * letters become \p{L}, and everything else is quoted literally. For example, "12-3a" gives
     * \d\d\Q-\E\d\p{L}, which matches suffixes from earlier runs whose characters fall in the same
     * places.
     */
    private static String suffixShape(String suffix) {
        StringBuilder sb = new StringBuilder();
        for (char c : suffix.toCharArray()) {
            if (Character.isDigit(c)) sb.append("\\d");
            else if (Character.isLetter(c)) sb.append("\\p{L}");
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    /**
     * Only added and modified files are copied; files present only in the history are not
     * represented in the archive.
     */
    private void insertHashFiles(InstallationHashCompair diff, String baseFolder) {
        for(HashFile f : diff.getAdded()) insertFile(f.getDfile(), baseFolder);
        for(HashFile f : diff.getModified()) insertFile(f.getDfile(), baseFolder);
    }

    private void insertFiles(List<File> files, String baseFolder) {
        for(File f : files) insertFile(f, baseFolder);
    }

    /**
     * Accepts a single file or a whole folder, both handled by PrcCreateUtil.copyFile.
     */
    private void insertFile(File fileOrDir, String baseFolder) {
        PrcCreateUtil.copyFile(fileOrDir, baseFolder);
    }

    /**
     * A leftover work folder with the same suffix is removed before the skeleton zip is extracted
     * into a freshly created one, so no stale content is carried over. Returns false if either
     * step throws.
     */
    protected boolean setupTargetFileAndTempFolder() {
        File prcFolder = getPrcFolder();

        prcFile = new File(prcFolder, config.getName() + "_" + uniqueFileSuffix + ".prc");
        tmpPrcFolder = new File(getPrcWorkFolder());
        log.debug("D36945 : tmpPrcFolder: " + tmpPrcFolder);
        if (tmpPrcFolder.exists()) {
            try {
                FileDirUtils.deleteDirectory(tmpPrcFolder.getAbsolutePath());
            } catch (IOException e) {
                log.error("E36561 : error in prc preprocessing - while creating work directory ", e);
                return false;
            }
        }
        try {
            tmpPrcFolder.mkdir();
            FileDirUtils.extractZipFile(tmpPrcFolder.getAbsolutePath(), getPrcSkeletonPath());
        } catch (IOException e) {
            log.error("E36560 : error in prc preprocessing - while extracting zip file ", e);
            return false;
        }
        log.debug("D36559 : Prepare for prc creation done!");
        return true;
    }

    /**
     * Joins the MySQL bin path from the database backup configuration with mysqldump.exe.
     */
    protected String getMysqldumpPath() {
        DBConfigController dbConfigController = DBConfigController.getSingleton();
        return dbConfigController.getDatabaseConfiguration().getDatabaseBackup().getMysqlbinpath()
            + File.separator + "mysqldump.exe";
    }

    /**
     * Writes META-INF/MANIFEST.MF into the work folder. Type ids and model names are comma-joined,
     * so types with ids 3 and 7 give "3,7". Along with these it records the server version, build
     * number, the PRC type and name, the description, and the creation time in local time.
     */
    private void setManifest(PricerPrcConfiguration config, List<ESLType> types, List<ESLModel> models) {
        String eslTypes = "";
        String eslModels = "";
        for(ESLType t : types) {
            // A separator goes before every element except the first, so no trailing comma appears
            // and an empty list gives an empty string.
            if(eslTypes.length()>0) eslTypes += ",";
            eslTypes += t.getEslTypeId();
        }
        for(ESLModel m : models) {
            if(eslModels.length()>0) eslModels += ",";
            eslModels += m.getName();
        }

        ServerVersion version = VersionParser.getServerVersion();
        String author = "PricerPrcCreator 1.0";
        String prcVersion = "1.1";

        String manifestPath = tmpPrcFolder.getAbsolutePath() + File.separator + "META-INF"
                + File.separator + "MANIFEST.MF";

        log.debug("D36951 : enter setManifest : version: " + version + ", path: " + manifestPath);

        Manifest manifest = new Manifest();
        // Closed in finally; write errors are logged without rethrowing, so the run still goes on
        // to cleanup.
        OutputStream os = null;
        try {
            os = new FileOutputStream(new File(manifestPath));
            // Written by Manifest.write as the leading version line of the main section.
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version.getVersion());
            manifest.getMainAttributes().put(new Attributes.Name("Build-Number"), version.getBuildNumber());
            manifest.getMainAttributes().put(new Attributes.Name("Created-By"), author);
            manifest.getMainAttributes().put(new Attributes.Name("Prc-Version"), prcVersion);
            manifest.getMainAttributes().put(new Attributes.Name("Prc-Type"), config.getType().name());
            manifest.getMainAttributes().put(new Attributes.Name("Prc-Created")
                , new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            manifest.getMainAttributes().put(new Attributes.Name("Prc-Name"), config.getName());
            manifest.getMainAttributes().put(new Attributes.Name("Prc-Description"), config.getDescription());
            manifest.getMainAttributes().put(new Attributes.Name("Prc-Types"), eslTypes);
            manifest.getMainAttributes().put(new Attributes.Name("Prc-Models"), eslModels);

            // Lab-Version is added only for lab builds.
            if(JarVersionParser.isLabVersion()) {
                String jarVersion = JarVersionParser.getVersion("esl-r3server");
                manifest.getMainAttributes().put(new Attributes.Name("Lab-Version"), jarVersion);
            }

            manifest.write(os);
        } catch (IOException e) {
            log.error("E36952 : Got IOException writing manifest: " + e.getMessage(), e);
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                log.error("E36953 : Got IOException closing output stream: "+e.getMessage(), e);
            }
        }
    }

    /**
     * Dumps a table into the PRC work folder.
     *
     * @param tableName Name of the table to be included.
     * @param create Set to true to also include CREATE TABLE sql statement.
     * @param drop Set to true to also include DROP TABLE sql statement.
     * @param data Set to true to also include data to be inserted after a table has been created.
     */
    private boolean genTableDump(String tableName, boolean create, boolean drop, boolean data) {
        // Table takes its flags in the order create, data, drop, which differs from this method's
        // create, drop, data, so the arguments are reordered here.
        return new TableCreateUtil(new Table(tableName,create, data, drop), getPrcWorkFolder()).run();
    }

    public String getUserDir() {
        return FileDirUtils.getUserDir();
    }

    /**
     * Skeleton zip whose contents seed each new work folder.
     */
    public String getPrcSkeletonPath() {
        return R3ServerFileUtil.R3Folder.PRC.getAbsolutePath() + File.separator + "prcfolders.prc";
    }

    /**
     * Every dump path below is built on this folder, so the suffix must not change between setup
     * and cleanup.
     */
    public String getPrcWorkFolder() {
        return R3ServerFileUtil.R3Folder.PRC.getAbsolutePath() + File.separator + "work_" + uniqueFileSuffix;
    }

    public String getDBScriptPath() {
        return getPrcWorkFolder() + File.separator + "Database Scripts";
    }

    /**
     * FileOutputStream does not create parent folders, so Item and the other subfolders used by
     * these paths must already exist in the work folder when a dump is written.
     */
    public String getItemPropertiesDumpFilePath() {
        return getPrcWorkFolder() + File.separator + "Item" + File.separator + "ItemProperty.dat";
    }

    public String getTextAdapterDumpFilePath() {
        return getPrcWorkFolder() + File.separator + PrcPaths.TEXTADAPTER_DATA;
    }

    public String getWebUIConfigDumpFilePath() {
        return getPrcWorkFolder() + File.separator + PrcPaths.WEBUICONFIG_DATA;
    }

    public String getEslConfigDumpFilePath() {
        return getPrcWorkFolder() + File.separator + "EslConfig" + File.separator + "EslConfig.dat";
    }

    public String getPosterDesignDumpFilePath() {
        return getPrcWorkFolder() + File.separator + "PosterDesign" + File.separator + "PosterDesign.dat";
    }

    public String getPrintConfigDumpFilePath() {
        return getPrcWorkFolder() + File.separator + "PrintConfig" + File.separator + "PrintConfig.dat";
    }

    /**
     * Also true before genPrcFile is called, since completed starts false.
     */
    public boolean isRunning() {
        return !completed;
    }

    /**
     * Static so callers can locate existing archives without a creator instance.
     */
    public static File getPrcFolder() {
        return R3ServerFileUtil.R3Folder.PRC.getFolder();
    }

    /**
     * Must be called before genPrcFile.
     */
    public void setConfig(PricerPrcConfiguration config) {
        this.config = config;
    }
}
