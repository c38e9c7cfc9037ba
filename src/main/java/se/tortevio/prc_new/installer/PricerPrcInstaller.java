/*
 * Installs a PRC archive into the running server. The constructor looks up the services it needs
 * and runs validate, so an instance exists only for an archive whose manifest passes the lab and
 * build or driver checks. install then opens the archive as a jar and reads its optional entries
 * in a fixed order: ESL configuration, item properties, text adapter and web UI settings, fonts,
 * ESL import with print settings, poster designs, the old-style installer, an ECLINK model
 * reference update, and a history row. The manifest kept by validate is reused for that history
 * row.
 */
package se.tortevio.prc_new.installer;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcher;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcherRule;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemProperties;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.eslconfig.configpojo.ESLConfigExport;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.poster.PosterServiceInternal;
import se.tortevio.prc_new.beans.PrintHost;
import se.tortevio.prc_new.beans.PrintModel;
import se.tortevio.prc_new.installer.compability.PrcOldStyleInstaller;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;
import se.tortevio.serverapi.print.RemotePrintHost;
import se.tortevio.serverapi.print.RemotePrintModel;
import se.tortevio.textfileadaptor.TextAdapterConfigService;
import se.tortevio.webserver.UiConfigurationServiceInternal;

/**
 * Final with a private constructor, so instances come only from getPricerPrcInstaller and have
 * always passed validate.
 */
public final class PricerPrcInstaller {

    private static final Logger log = LogManager.getLogger(PricerPrcInstaller.class);

    //Hardcoded
    private static final String DRIVER_VERSION = "1.0";

    /**
     * Allow-list for every object read from the archive. Patterns are tried left to right and the
     * first match decides. "se.tortevio.**" covers that package and all subpackages, "java.util.*"
     * covers only classes directly in java.util, java.awt.Color and java.awt.Dimension are the palette
     * and sizes of the ESL types and drivers, and the closing "!*" rejects everything else. A
     * serialized payload holding a class outside these packages makes readObject throw
     * InvalidClassException.
     */
    private static final String PRC_OBJECT_FILTER =
            "se.tortevio.**;java.lang.*;java.util.*;java.math.*;java.sql.*;java.time.*;java.awt.Color;java.awt.Dimension;!*";

    /**
     * The same archive is opened twice: as a ZipFile in validate and as a JarFile in install_1_1.
     * Its absolute path also goes to the old-style installer.
     */
    private final File prc;

    /**
     * Set by validate. updateVersionHistory reads it without a null check, so it depends on the
     * constructor having run validate.
     */
    private Manifest manifest;
    /**
     * Parsed from the Prc-Version attribute during validate.
     */
    private PricerPrcConfiguration.PrcVersion version;
    private String prcSystemVersion;

    /**
     * Looked up once in the constructor and reused across every install step.
     */
    private ItemPropertyServiceInternal itemPropService;
    private PrinterConfigurationServiceInternal printerService;
    private TextAdapterConfigService textAdapterConfigService;
    private UiConfigurationServiceInternal uiConfigurationService;
    private ESLConfigurationService eslConfigurationService;

    /**
     * The services are fetched before validate runs. If validate throws NotValidPrcException, the
     * constructor fails and no installer is returned.
     */
    private PricerPrcInstaller(File prc) throws NotValidPrcException {
        this.prc = prc;
        eslConfigurationService = PricerApplicationContextHolder.getBean(ESLConfigurationService.class);
        itemPropService = PricerApplicationContextHolder.getBean(ItemPropertyServiceInternal.class);
        printerService = PricerApplicationContextHolder.getBean(PrinterConfigurationServiceInternal.class);
        textAdapterConfigService = PricerApplicationContextHolder.getBean(TextAdapterConfigService.class);
        uiConfigurationService = PricerApplicationContextHolder.getBean(UiConfigurationServiceInternal.class);
        validate();
    }

    /**
     * Creating the installer also validates the archive. A caller catching NotValidPrcException
     * here gets the manifest-based reason.
     */
    public static PricerPrcInstaller getPricerPrcInstaller(File prcFile) throws NotValidPrcException {
        return new PricerPrcInstaller(prcFile);
    }

    /**
     * Returns true when the archive matches this server and throws NotValidPrcException when it
     * does not. It returns false only when closing the zip fails. A return inside finally replaces
     * both an earlier true and any exception already being thrown.
     */
    public boolean validate() throws NotValidPrcException {
        ZipFile zip = null;
        try {
            zip = new ZipFile(prc);
            manifest = VersionParser.readManifest(zip);
            Attributes attr = manifest.getMainAttributes();
            String versionValue = attr.getValue("Prc-Version");
            version = PricerPrcConfiguration.PrcVersion.getVersion(versionValue);

            // A Lab-Version attribute marks an archive built on a lab installation. Such an
            // archive is rejected unless this server is itself a lab installation. An archive
            // without the attribute passes this check on any server.
            String labVersion = attr.getValue("Lab-Version");
            if (labVersion != null && !JarVersionParser.isLabVersion()) {
                log.error("E90192 : INVALID PRC");
                throw new NotValidPrcException(
                        "This prc was generated on a LAB installation and is not compatible. Source version: " + labVersion);
            }

            // Driver archives are checked only against DRIVER_VERSION through
            // Implementation-Version, for example "1.0" must equal "1.0". The build number is not
            // consulted for them.
            if ("DRIVER".equals(attr.getValue("Prc-Type"))) {
                // Is driver prc and needs to match driver version
                if (!DRIVER_VERSION.equals(attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION))) {
                    throw new NotValidPrcException("Version of the driver prc is incompatible with this server version.");
                }
                return true;
            } else {
                // Has to match exact build number.
                String systemBuildNumber = VersionParser.getServerVersion().getBuildNumber();
                String prcBuildNumber = attr.getValue("Build-Number");
                if (prcBuildNumber == null) {
                    throw new NotValidPrcException("Could not find a valid build number for this Prc,therefore cannot match the system build number.");
                }
                if (!systemBuildNumber.equals(prcBuildNumber)) {
                    throw new NotValidPrcException(
                            "Build number from Prc does not match the installed build number (prc)" + systemBuildNumber + "("
                                    + prcBuildNumber + ").");
                }
                return true;
            }
        } catch (ZipException e) {
            // ZipException is a subclass of IOException, so it has to be caught before the
            // IOException clause.
            log.error("E36878 : Could not read Prc archive!" + e.getMessage(), e);
            throw new NotValidPrcException("Could not read Prc archive!", e.getCause());
        } catch (IOException e) {
            log.error("E36879 : Could not read Prc archive!" + e.getMessage(), e);
            throw new NotValidPrcException("Could not read Prc archive!", e.getCause());
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised while reading the manifest or resolving the
            // version is reported as an unreadable archive.
            log.error("E36883 : Could not read Prc archive!" + e.getMessage(), e);
            throw new NotValidPrcException("Could not read Prc archive!", e.getCause());
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                log.error("E36880 : Failed to close Prc archive!" + e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Delegates to install_1_1. That method also runs install_1_0 part way through and returns
     * that method's result.
     */
    public PrcInstallResult install() {
        return install_1_1();
    }

    /**
     * Runs the old-style installer with PRICER_HOME, defaulting to the parent directory (".." plus
     * separator). A true result maps to SUCCESS and anything else to FAILED.
     */
    private PrcInstallResult install_1_0() {
        if(new PrcOldStyleInstaller().startInstallUserConfiguration(prc.getAbsolutePath(), System.getProperty("PRICER_HOME", ".." + File.separator), eslConfigurationService))
            return PrcInstallResult.SUCCESS;
        return PrcInstallResult.FAILED;
    }

    /**
     * The order of steps matters. The ESL configuration is read first but imported only after
     * fonts. Print settings come after that import, because they resolve ESL model names against
     * the installed models. Failures in the text entries return FAILED at once, while ESL,
     * printer, font and ECLINK problems are only logged.
     */
    private PrcInstallResult install_1_1() {
        JarFile jf = null;
        InputStream is = null;
        ESLConfig serverConfig = null;
        ESLConfigExport incomingEslConfig = null;
        ESLConfigImporter eslConfigImporter = null;
        try {
            jf = new JarFile(prc);
            //ESL configuration
            try {
                // The path is built with File.separator. getJarEntry also tries the other
                // separator, so archives built on either Windows or Linux are found.
                JarEntry je = getJarEntry("EslConfig" + File.separator + "EslConfig.dat", jf);
                if (je != null) {
                    // The filtered stream rejects classes outside PRC_OBJECT_FILTER with
                    // InvalidClassException. That exception is an IOException, so it reaches the
                    // outer catch and the install returns FAILED.
                    try (InputStream ecis = jf.getInputStream(je); ObjectInputStream ecois = openObjectStream(ecis)) {
                        incomingEslConfig = (ESLConfigExport) ecois.readObject();
                    }
                }

                if (incomingEslConfig != null) {
                    ESLConfigurationServiceInternal configService = PricerApplicationContextHolder
                            .getBean(ESLConfigurationServiceInternal.class);
                    // Reloading before getFullConfig makes the snapshot, also used later for the
                    // ECLINK update, reflect what is currently stored.
                    configService.clearAndReload();
                    serverConfig = configService.getFullConfig();

                    // config import is done later, after the printer config has been read
                    eslConfigImporter = new ESLConfigImporter(configService, serverConfig, incomingEslConfig);
                }
            } catch (ClassNotFoundException | RemoteException | RuleConversionSetupViolation e) {
                // After these failures the install continues without an ESL import. serverConfig
                // may then stay null, which also skips the ECLINK update.
                log.error("E80069 : Could not find importet class " + e.getMessage(), e);
            }


            //Item properties
            JarEntry je = getJarEntry("Item" + File.separator + "ItemProperty.dat", jf);
            // The stream is held in the shared is variable and closed in finally. A read or close
            // failure ends the install with FAILED.
            if (je != null) {
                try {
                    is = jf.getInputStream(je);
                    itemPropService.importFromInputStream(is);
                } catch (IOException e) {
                    log.error("E36943 : Failed to import item properties from Prc archive!" + e.getMessage(), e);
                    return PrcInstallResult.FAILED;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            log.error("E36944 : Failed to close inputstream for item properties, Prc archive!" + e.getMessage(), e);
                            return PrcInstallResult.FAILED;
                        }
                    }
                }
            }

            //Text Adaptor Config
            je = getJarEntry(PrcPaths.TEXTADAPTER_DATA, jf);
            if (je != null) {
                // Try-with-resources closes the stream here. Any IOException aborts the install
                // with FAILED, as it does for item properties.
                try (InputStream i = jf.getInputStream(je)) {
                    textAdapterConfigService.importFromInputStream(i);
                } catch (IOException e) {
                    log.error("L44982 : Failed to import text adapter config from Prc archive!" + e.getMessage(), e);
                    return PrcInstallResult.FAILED;
                }
            }


            //WebUI Dowloader Config
            je = getJarEntry(PrcPaths.WEBUICONFIG_DATA, jf);
            if (je != null) {
                try (InputStream i = jf.getInputStream(je)) {
                    uiConfigurationService.importFromInputStream(i);
                } catch (IOException e) {
                    log.error("L44988 : Failed to import webuiconfig from Prc archive!" + e.getMessage(), e);
                    return PrcInstallResult.FAILED;
                }
            }

            // copyJarFolder also accepts this prefix with backslashes replaced, so both "Fonts/"
            // and "Fonts\" entries match.
            String sourcePath = "Fonts/";

            installFonts(jf, sourcePath);

            try {
                // eslConfigImporter is only created when incomingEslConfig is non-null, so the
                // second check cannot fail on null. An empty config list skips the import.
                if(eslConfigImporter != null && incomingEslConfig.getConfig() != null && incomingEslConfig.getConfig().size() > 0) {
                    eslConfigImporter.doImport();
                }

                importPrintSettings(jf);
            } catch (ApiConstraintViolationException|ClassNotFoundException e) {
                // If the ESL import throws, importPrintSettings is skipped for this run.
                log.error("E80064 : Failed to import printer configuration " + e.getMessage(), e);
            }


            // IOException or RuleConversionSetupViolation from here goes to the outer catches. The
            // install then returns FAILED without running install_1_0.
            installPosterDesigns(jf);

            // This result becomes the return value of the whole install, even though the ECLINK,
            // history and cleanup steps still run afterwards.
            PrcInstallResult oldResult = install_1_0();

            // The ECLINK.sql entry only acts as a trigger. Its contents are never read; the update
            // is built from serverConfig's config-to-model map.
            je = getJarEntry("Database Scripts" + File.separator + "ECLINK.sql", jf);
            if(je != null && serverConfig != null)
            {
                log.info("I80083 : updating link - model references.");
                try(QueryExecutor qe = new QueryExecutor(true)) {
                    // For a map {5→12, 7→13} this builds "CASE ECMODEL_ID WHEN ? THEN ? WHEN ?
                    // THEN ? END WHERE ECMODEL_ID IN (?,?)" bound as 5,12,7,13,5,7. The IN
                    // placeholders come from a second pass over the map, so both passes must give
                    // keys in the same order.
                    if(!serverConfig.getCiToESLModel().isEmpty()) {
                        StringBuilder cases = new StringBuilder();
                        StringBuilder keys = new StringBuilder();
                        List<Integer> values = new ArrayList<>();
                        for(Map.Entry<ConfigId, ESLModel> entry : serverConfig.getCiToESLModel().entrySet()) {
                            cases.append(" WHEN ? THEN ?");
                            keys.append(keys.length() > 0 ? ",?" : "?");
                            values.add(entry.getKey().getId());
                            values.add(entry.getValue().getId().getId());
                        }
                        try(PreparedStatement ps = qe.getConnection().prepareStatement(
                                "UPDATE `ECLINK` SET ECMODEL_ID=CASE ECMODEL_ID" + cases + " END WHERE ECMODEL_ID IN (" + keys + ")")) {
                            int i = 1;
                            for(Integer value : values) {
                                ps.setInt(i++, value);
                            }
                            for(ConfigId key : serverConfig.getCiToESLModel().keySet()) {
                                ps.setInt(i++, key.getId());
                            }
                            ps.executeUpdate();
                        }
                    }
                    // Committed even when the map is empty and no statement ran.
                    qe.commit_transaction();
                } catch (SQLException e) {
                    log.error("E80084 : Failed to update link - model ref: " + e.getMessage(), e);
                }
            }

            //Add the Prc version to db
            updateVersionHistory();

            // The Item folder under PRICER_HOME is removed after every step has run. A failure to
            // delete it is only logged.
            String itemDirPath = R3ServerFileUtil.R3Folder.PRICER_HOME.getAbsolutePath() + File.separator + "Item";
            try {
                FileDirUtils.deleteDirectory(itemDirPath);
            } catch (IOException e) {
                log.error("E37009 : Failed to remove Item folder at " + itemDirPath, e);
            }

            return oldResult;
        } catch (IOException e) {
            // Covers failure to open the jar and IOExceptions from the ESL read or poster step,
            // including rejected classes.
            log.error("E36941 : Failed to open Prc archive!" + e.getMessage(), e);
            return PrcInstallResult.FAILED;
        } catch (RuleConversionSetupViolation e) {
            log.error("E70219 : Failed to install Prc archive!" + e.getMessage(), e);
            return PrcInstallResult.FAILED;
        } finally {
            // A failure to close the jar returns FAILED from finally, replacing whatever result
            // was being returned.
            try {
                if (jf != null) {
                    jf.close();
                }
            } catch (IOException e) {
                log.error("E36942 : Failed to close Prc archive!" + e.getMessage(), e);
                return PrcInstallResult.FAILED;
            }
        }
    }

    /**
     * Merges poster templates by name. Names already installed keep their id and model, while new
     * names are saved with id 0. Switcher rules that point to new templates by negative ids are
     * then rewritten to the ids assigned on save.
     */
    private void installPosterDesigns(JarFile jf) throws IOException, RuleConversionSetupViolation {
        JarEntry je;
        ESLConfigurationServiceInternal configService = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class);
        // Reloads the ESL configuration before templates are saved.
        configService.clearAndReload();

        PosterServiceInternal posterService = PricerApplicationContextHolder.getBean(PosterServiceInternal.class);

        //Poster designs
        je = getJarEntry("PosterDesign" + File.separator + "PosterDesign.dat", jf);
        if (je != null) {
            try (InputStream is = jf.getInputStream(je)) {
                Collection<PosterTemplateBase> posterDesigns = posterService.getAllPosterTemplates();

                // Add all template id's and names from installation
                Map<String, Integer> templateNameToTemplateId = new HashMap<>();
                // Both maps are keyed by name, so for duplicate installed names the last one
                // iterated wins.
                Map<String, Integer> templateNameToModelId = new HashMap<>();
                for(PosterTemplateBase template : posterDesigns) {
                    templateNameToTemplateId.put(template.getName(), template.getId());
                    templateNameToModelId.put(template.getName(), template.getModelId());
                }

                // Properties in the JSON that the template classes lack are ignored instead of
                // failing the read.
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                SimpleModule module = new SimpleModule("PosterDesign", new Version(1, 0, 0, null));
                module.addDeserializer(PosterTemplateBase.class, new PosterTemplateBaseDeserializer(mapper));
                // The name-to-id map is handed to the rule deserializer. After reading, any
                // entries with negative ids are treated as templates not yet installed.
                module.addDeserializer(PosterSwitcherRule.class, new PosterSwitcherRuleDeserializer(templateNameToTemplateId));
                mapper.registerModule(module);
                List<PosterTemplateBase> templates = mapper.readValue(is, new TypeReference<List<PosterTemplateBase>>() {});


                // Create a reference list of all template id's that where new in the example
                Map<Integer, String> newTemplates = new HashMap<>();
                // Inverts the negative entries. An entry "Sale"→-2 becomes -2→"Sale", so rules
                // holding -2 can later find the name.
                for(Map.Entry<String, Integer> entry : templateNameToTemplateId.entrySet()) {
                    if(entry.getValue() < 0) {
                        newTemplates.put(entry.getValue(), entry.getKey());
                    }
                }

                for(PosterTemplateBase template : templates) {
                    // Check if name matches an existing template or is new
                    Integer templateId = templateNameToTemplateId.get(template.getName());
                    Integer modelId = templateNameToModelId.get(template.getName());

                    // Id 0 and model 0 mark a template to be created. An existing name reuses its
                    // id and model, so saving it overwrites that template.
                    if(templateId == null || templateId < 0) {
                        template.setId(0);  // New template
                        template.setModelId(0);
                    } else {
                        template.setId(templateId);
                        template.setModelId(modelId);
                    }
                }

                // All templates are saved before remapping, so new ones have real ids when the
                // rules are fixed up.
                for(PosterTemplateBase template : templates) {
                    posterService.savePosterTemplate(template, true);
                }


                // Re-map the new template id's
                posterDesigns = posterService.getAllPosterTemplates();


                // Add all template id's and names from installation with id
                templateNameToTemplateId = new HashMap<>();
                // Rebuilt from the saved state, so new names now map to their assigned ids.
                for(PosterTemplateBase template : posterDesigns) {
                    templateNameToTemplateId.put(template.getName(), template.getId());
                }

                for(PosterTemplateBase template : posterDesigns) {
                    if(template instanceof PosterSwitcher) {
                        boolean changed = false;
                        for(PosterSwitcherRule rule : ((PosterSwitcher)template).getTemplateRules()) {
                            // For a rule holding -2, newTemplates gives "Sale" and the rebuilt map
                            // gives its new id, for example 41, which replaces -2.
                            if(rule.getTemplateId() < 0) {
                                // Update with new id
                                rule.setTemplateId(templateNameToTemplateId.get(newTemplates.get(rule.getTemplateId())));
                                changed = true;
                            }
                        }

                        // change only if have change to not saving the same.
                        if(changed) {
                            // A switcher is saved a second time only if at least one of its rules
                            // was rewritten.
                            posterService.savePosterTemplate(template, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the archive's print hosts into the current printer configuration. Hosts match by
     * hostname and models by ESL model id, and the whole list is saved once at the end.
     */
    private void importPrintSettings(JarFile jf) throws IOException, ClassNotFoundException {
        JarEntry je;//Printer configuration
        je = getJarEntry("PrintConfig" + File.separator + "PrintConfig.dat", jf);
        if (je != null) {
            List<PrintHost> incomingPrintConfig;
            try (
                    InputStream ecis = jf.getInputStream(je);
                    ObjectInputStream ecois = openObjectStream(ecis)) {
                // Unchecked cast. The element classes have already been limited by the object
                // filter.
                incomingPrintConfig = (List<PrintHost>) ecois.readObject();
            }

            List<ESLModel> allEslModels = PricerApplicationContextHolder
                    .getBean(ESLConfigurationServiceInternal.class).getAllModels();

            if(incomingPrintConfig != null && incomingPrintConfig.size() > 0) {
                List<PrintHostConfiguration> printerConfiguration = (List<PrintHostConfiguration>) printerService.getPrinterConfiguration();
                for (PrintHost incomingPrintHost : incomingPrintConfig) {
                    PrintHostConfiguration phcc = null;
                    for (PrintHostConfiguration phc : printerConfiguration) {
                        // Exact, case-sensitive hostname comparison. The first matching host is
                        // used.
                        if (phc.getHostname().equals(incomingPrintHost.getHostName())) {
                            // Hostname match return Host, if there is present.
                            phcc = phc;
                            break;
                        }
                    }

                    if (phcc == null) {
                        //We did not find a host with the proper hostname, add one.
                        List<RemotePrintModel> printmodels = new ArrayList<>();
                        // A new host starts with an empty model list. It is added to
                        // printerConfiguration, so it is saved with the rest.
                        phcc = new RemotePrintHost(incomingPrintHost.getHostName(), incomingPrintHost.getSubcell(),
                                incomingPrintHost.getAlias(), printmodels);
                        printerConfiguration.add(phcc);
                    }

                    for (PrintModel incomingPrintModel : incomingPrintHost.getModels()) {
                        // Stays -1 when no ESL model has this name. If several share the name, the
                        // last one iterated wins.
                        int eslModelId = -1;
                        for (ESLModel model : allEslModels) {
                            if (model.getName().equals(incomingPrintModel.getModelName())) {
                                eslModelId = model.getId().getId();
                            }
                        }
                        RemotePrintModel existingPrintModel = null;
                        for (PrintModelConfiguration pmc : phcc.getPrintModelConfigurations()) {
                            // The existing entry is removed and replaced by a new model with the
                            // incoming settings. The break is required because the list was
                            // modified during iteration, which would otherwise fail on the next
                            // step.
                            if (pmc.getModel() == eslModelId) {
                                phcc.getPrintModelConfigurations().remove(pmc);
                                existingPrintModel = new RemotePrintModel(incomingPrintModel.isDefaultModel(),
                                        eslModelId, incomingPrintModel.getPrinter(), incomingPrintModel.getStickerSize());
                                ((List) phcc.getPrintModelConfigurations()).add(existingPrintModel);
                                break;
                            }
                        }

                        // Reached when the host has no model with this id. The incoming model is
                        // appended instead.
                        if (existingPrintModel == null) {
                            //Model dont exist, create model and append.
                            ((List) phcc.getPrintModelConfigurations()).add(new RemotePrintModel(incomingPrintModel.isDefaultModel(),
                                    eslModelId, incomingPrintModel.getPrinter(),
                                    incomingPrintModel.getStickerSize()));
                        }
                    }
                }
                // Saves every host, including ones the archive did not mention.
                printerService.savePrinterConfiguration(printerConfiguration);
            }
        }
    }

    /**
     * The filter is set before any readObject call, so it applies to every object in the stream.
     */
    private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(in);
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(PRC_OBJECT_FILTER));
        return ois;
    }

    /**
     * Example: on Windows "Item\ItemProperty.dat" is looked up first. If absent,
     * "Item/ItemProperty.dat" is tried. Returns null when neither exists.
     */
    private JarEntry getJarEntry(String entryPath, JarFile jf) {
        JarEntry je;
        je = jf.getJarEntry(entryPath);
        if (je == null) {
            String theOtherSeparator = File.separator.equals("/") ? "\\" : "/";
            je = jf.getJarEntry(entryPath.replace(File.separator, theOtherSeparator));
        }
        return je;
    }

    /**
     * This method copies the font files from known location in the prc file to the proper location on the system.
     * @param jf
     */
    private void installFonts(JarFile jf, String sourcePath) {
        // Only Windows and Linux names are handled. On any other system fonts are skipped without
        // a log entry.
        String operatingSystem = SystemProperties.getOperatingSystem();

        if(operatingSystem.startsWith("Windows")) {
            installFontsWindows(jf, sourcePath);
        }else if(operatingSystem.startsWith("Linux")) {
            installFontsLinux(jf, sourcePath);
        }

    }

    /**
     * Copies the fonts and two bundled scripts into a fresh temp directory. It runs the batch file
     * with the script and font directory as arguments, then deletes the directory. Any exception
     * is logged as a warning and does not affect the install result.
     */
    private void installFontsWindows(JarFile jf, String sourcePath) {
        try {
            Path tmpDir = Files.createTempDirectory(null);
            File fontDir = new File(tmpDir.toFile(), "fonts");
            fontDir.mkdirs();

            copyJarFolder(jf, sourcePath, fontDir);

            File vbs = new File(tmpDir.toFile(), "InstallFonts.vbs");
            try(InputStream is = getClass().getResourceAsStream("/InstallFonts.vbs")) {
                try(OutputStream os = new FileOutputStream(vbs)) {
                    IOUtils.copy(
                            is,
                            os);
                }
            }

            File bat = new File(tmpDir.toFile(), "InstallFonts.bat");
            try(InputStream is = getClass().getResourceAsStream("/InstallFonts.bat")) {
                try(OutputStream os = new FileOutputStream(bat)) {
                    IOUtils.copy(
                            is,
                            os);
                }
            }

            String[] args = new String[]{ bat.getAbsolutePath(), vbs.getAbsolutePath(), fontDir.getAbsolutePath() };

            Process p = Runtime.getRuntime().exec(args);
            // Waiting for the process ensures the scripts and fonts still exist while it runs,
            // before the directory is deleted.
            p.waitFor();

            FileUtils.deleteDirectory(tmpDir.toFile());

        } catch (Exception ex) {
            log.warn("W52160 : Could not install fonts.", ex);
        }
    }

    private void installFontsLinux(JarFile jf, String sourcePath) {
        // Fixed system font path. Fonts are copied only if it exists and is writable; otherwise
        // only a warning is logged.
        File systemFontDir = new File("/usr/share/fonts/truetype/");
        if(systemFontDir.exists() && systemFontDir.canWrite()) {
            copyJarFolder(jf, sourcePath, systemFontDir);
        } else {
            log.warn("W37028 : Could not copy fonts to destination folder: " + systemFontDir + " please make sure it exists and we have permission to write to it.");
        }
    }

    /**
     * Copies every non-directory entry under sourcePath into target, keeping only the file name.
     * "Fonts/sub/a.ttf" becomes target/a.ttf, and entries with the same name overwrite each other.
     */
    private void copyJarFolder(JarFile jf, String sourcePath, File target) {
        String altPath = sourcePath.replace("\\", "/");
        Enumeration<JarEntry> entries = jf.entries();
        while(entries.hasMoreElements()) {
            JarEntry je = entries.nextElement();
            File targetFile = new File(target, new java.io.File(je.getName()).getName());
            if((je.getName().startsWith(sourcePath) || je.getName().startsWith(altPath)) && !je.isDirectory()) {

                log.debug("D37000 : Copying font " + je.getName() + " to : " + new File(target, new java.io.File(je.getName()).getName()).getPath());

                copy(jf, je, targetFile);
                // The copy logs its own errors, so a missing target file is the only failure
                // signal seen here.
                if(!targetFile.exists()) {
                    log.error("E37002 : Failed to copy file to " + targetFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Streams the entry in 1024-byte chunks. Errors are logged, not thrown, so a partly written
     * file may be left behind.
     */
    private void copy(JarFile jf, JarEntry je, File target) {
        InputStream  inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new BufferedInputStream(jf.getInputStream(je));
            byte[] buf = new byte[1024];
            int len;

            outputStream = new BufferedOutputStream(new FileOutputStream(target));

            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } catch(IOException e) {
            log.error("E36999 : Got IOException copying " + je.getName() + " : " + e.getMessage(), e);
        } finally {
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
                if(outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch(IOException e) {
                log.error("E36998 : Got IOException copying " + je.getName() + " : " + e.getMessage(), e);
            }
        }
    }

    /**
     * This method fetches the prc attribute data and insert them in to database.
     */
    private void updateVersionHistory() {
        // Uses the manifest stored by validate.
        Attributes attr = manifest.getMainAttributes();
        // The current time in milliseconds serves as the row id.
        String historyId = String.valueOf(System.currentTimeMillis());
        String author = "";
        String creationDate = attr.getValue("Prc-Created");
        String customer = attr.getValue("Prc-Name");
        String buildNumber = attr.getValue("Build-Number");
        String serverRealse = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        // java.sql.Date prints as yyyy-mm-dd when appended.
        java.sql.Date installedDate = new java.sql.Date(Calendar.getInstance().getTimeInMillis());
        String supportedProducts = attr.getValue("Prc-Description");

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO `prc_history` SET ");
        // Each manifest value is escaped before being placed in a double-quoted literal. A missing
        // attribute comes back null and is appended as the text null.
        sql.append("HISTORY_ID=\"").append(historyId).append("\",");
        sql.append("AUTHOR=\"").append(author).append("\",");
        sql.append("CREATION_DATE=\"").append(escapeSqlValue(creationDate)).append("\",");
        sql.append("CUSTOMER=\"").append(escapeSqlValue(customer)).append("\",");
        sql.append("VERSION=\"").append(escapeSqlValue(serverRealse)).append("\",");
        sql.append("BUILD_NUMBER=\"").append(escapeSqlValue(buildNumber)).append("\",");
        sql.append("SUPPORTED_PRODUCTS=\"").append(escapeSqlValue(supportedProducts)).append("\",");
        sql.append("EXECUTION_DATE=\"").append(installedDate).append("\";");

        try(QueryExecutor qe = new QueryExecutor()) {
            qe.executeUpdate(sql.toString());
        } catch (SQLException e) {
            log.error("E37005 : Failed to insert prc history to db. " + e.getMessage(), e);
        }
    }

    /**
     * Escapes backslashes and double quotes so a manifest value stays inside its double-quoted SQL literal.
     */
    private static String escapeSqlValue(String value) {
        // A null value is returned unchanged.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. Example: a"b\c becomes a\"b\\c. In
        // the other order, the backslash added for each quote would itself be doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Result reported by install. The shown install paths return FAILED or SUCCESS.
     */
    public static enum PrcInstallResult {
        FAILED, SUCCESS, NOT_IMPLEMENTED;
    }

}
