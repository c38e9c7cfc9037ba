/*
 * Assembles a single StatisticsData snapshot of this server: its identity and time stamp,
 * component versions, settings, infrastructure and label counts, display configuration, recent
 * update history, store details and licenses. gatherStatistics fills the sections in a fixed
 * order, calling one private builder per section. The builders read from the services passed to
 * the constructor, from beans fetched through PricerApplicationContextHolder, or from service
 * objects they create themselves. Item and browser statistics come from the caller and are passed
 * straight through. The stored time of the last successful submit limits which history rows,
 * back-office commands and lists the updates section includes.
 */
package se.tortevio.statistics;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import se.tortevio.Remote.RemotePDAConfig;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.report.EslHistory;
import se.tortevio.basesupport.pojo.report.EslStatusHistory;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.commons.web.UiConfiguration;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.job.scheduler.JobSchedulerImpl;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;
import se.tortevio.license.LicenseKey;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.pda.PDAConfigurationServiceImpl;
import se.tortevio.pda.PDAConfigurationServiceInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceDBManagerImpl;
import se.tortevio.pricerlabel.ESLSubsetServiceImpl;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.statistics.data.StatisticsData;
import se.tortevio.statistics.data.StatisticsDataConfiguration;
import se.tortevio.statistics.data.StatisticsDataInfrastructure;
import se.tortevio.statistics.data.StatisticsDataSettings;
import se.tortevio.statistics.data.StatisticsDataStoreInformation;
import se.tortevio.statistics.data.StatisticsDataUpdates;
import se.tortevio.statistics.data.StatisticsDataVersion;
import se.tortevio.statistics.data.StatisticsLicenses;
import se.tortevio.storeinformation.StoreInformationServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;
import se.tortevio.util.VersionUtilInternal;
import se.tortevio.webserver.UiConfigurationServiceInternal;

/**
 * Keeps no state between calls apart from the services set in the constructor, so every
 * gatherStatistics call reads all of its sources afresh.
 */
public class StatisticsGatherer {

    /**
     * Lookup services used by the section builders. None is checked for null here, so a missing
     * one fails only when the section that uses it is built.
     */
    private InfrastructureServiceInternal infrastructureService;
    private PricerLabelServiceInternal pricerLabelService;
    private ESLConfigurationServiceInternal eslConfigurationService;
    private PLDBManager pldbManager;
    private StoreInformationServiceInternal storeInformationService;
    private LicenseServiceInternal licenseService;
    private PickListServiceInternal pickListService;
    private TaskToLightServiceInternal taskToLightService;
    private ItemPropertyServiceInternal itemPropertyService;
    /**
     * Supplies the store identifier and the full parameter map exported in settings. It also holds
     * the last-submit time and the interval that decide how far back getUpdates reaches.
     */
    private final SystemParameterInternal systemParameter;

    /**
     * Only stores the dependencies; no work or validation happens until gatherStatistics is
     * called.
     */
    public StatisticsGatherer(InfrastructureServiceInternal infrastructureService,
            PricerLabelServiceInternal pricerLabelService, ESLConfigurationServiceInternal eslConfigurationService,
            PLDBManager pldbManager, StoreInformationServiceInternal storeInformationService, LicenseServiceInternal licenseService,
            PickListServiceInternal pickListService, TaskToLightServiceInternal taskToLightService,
            ItemPropertyServiceInternal itemPropertyService, SystemParameterInternal systemParameter) {
        this.infrastructureService = infrastructureService;
        this.pricerLabelService = pricerLabelService;
        this.eslConfigurationService = eslConfigurationService;
        this.pldbManager = pldbManager;
        this.storeInformationService = storeInformationService;
        this.licenseService = licenseService;
        this.pickListService = pickListService;
        this.taskToLightService = taskToLightService;
        this.itemPropertyService = itemPropertyService;
        this.systemParameter = systemParameter;
    }

    /**
     * Builds the complete snapshot by calling each section builder once, in the order below, and
     * returns it. An exception from any builder aborts the whole gather and nothing is returned.
     * ParseException is declared only because getUpdates declares it.
     */
    public StatisticsData gatherStatistics(List<StatisticsData.ItemStatistics> itemStatistics,
            List<StatisticsDataVersion.BrowserStatistics> browserStatistics) throws ParseException {
        StatisticsData statisticsData = new StatisticsData();
        // 1. Stamp w server-Id and timestamp
        statisticsData.setServerId(getServerId());
        // The time stamp is taken before any section is read, so it marks the start of gathering,
        // in milliseconds since the epoch.
        statisticsData.setTimestamp(new Date().getTime());
        // 2. Gather data from all version places
        statisticsData.setVersion(getVersion(browserStatistics));
        // PDAConfig, system parameters and web UI configuration
        statisticsData.setSettings(getSettings());
        // Basestation (& transceiver) and ESL-subset calls
        statisticsData.setInfrastructure(getInfrastructure());
        statisticsData.setConfiguration(getConfiguration());
        // Updates is the only section that depends on the last successful submit time, and the
        // only builder whose signature declares ParseException.
        statisticsData.setUpdates(getUpdates());
        statisticsData.setItems(itemStatistics);
        statisticsData.setStoreInformation(getStoreInformation());
        statisticsData.setLicenses(getLicenses());
        return statisticsData;
    }

    /**
     * The server id is the stored store UUID parameter, so repeated gathers on the same server
     * report the same id.
     */
    private String getServerId() {
        return systemParameter.getString(SystemParameters.STORE_UUID);
    }

    /**
     * Combines the operating system name, the versions of four named modules found by
     * JarVersionParser, the database and Java versions from VersionUtilInternal, and the browser
     * list supplied by the caller.
     */
    private StatisticsDataVersion getVersion(List<StatisticsDataVersion.BrowserStatistics> browserStatistics) {
        StatisticsDataVersion version = new StatisticsDataVersion();
        version.setOs(System.getProperty("os.name"));
        List<VersionEntry> versionEntries = JarVersionParser.getVersions();
        for (VersionEntry versionEntry : versionEntries) {
            // Module names must match exactly, and any other module is ignored. If a name occurs
            // twice, the later entry overwrites the earlier one.
            switch (versionEntry.getModule()) {
                case "esl-eslconfig":
                    version.setEslConfig(versionEntry.getVersion());
                    break;
                case "esl-r3server":
                    version.setEslR3server(versionEntry.getVersion());
                    break;
                case "esl-serverapi":
                    version.setEslServerApi(versionEntry.getVersion());
                    break;
                case "esl-type":
                    version.setEslType(versionEntry.getVersion());
                    break;
                default:
                    break;
            }
        }
        // VersionUtilInternal is fetched from the application context on each call rather than
        // injected, so the context must already be initialised when statistics are gathered.
        Map<String, String> allVersions = PricerApplicationContextHolder.
                getBean(VersionUtilInternal.class).getVersionInfo().getAllVersions();
        // Map.get yields null for an absent key, so a missing MySQL or Java entry leaves that
        // field null instead of failing.
        version.setDatabase(allVersions.get("MySQL"));
        version.setJava(allVersions.get("Java"));
        version.setBrowsers(browserStatistics);
        return version;
    }

    /**
     * Collects the PDA configuration, the complete system parameter map and the web UI
     * configuration, each taken as its source returns it, without filtering.
     */
    private StatisticsDataSettings getSettings() {
        StatisticsDataSettings settings = new StatisticsDataSettings();
        // A new PDAConfigurationServiceImpl is constructed on every call instead of using an
        // injected one, and the configuration is read through it immediately.
        PDAConfigurationServiceInternal pdaConfigurationService = new PDAConfigurationServiceImpl();
        RemotePDAConfig pdaConfig = pdaConfigurationService.getPDAConfig();
        settings.setPdaConfiguration(pdaConfig);
        Map<SystemParameters, Object> systemParameters = systemParameter.getSystemParameters();
        settings.setSystemParameters(systemParameters);
        // The UI configuration service also comes from the application context, like the version
        // utility.
        UiConfigurationServiceInternal uiConfigurationService = PricerApplicationContextHolder
                .getBean(UiConfigurationServiceInternal.class);
        List<UiConfiguration> uiConfigurations = uiConfigurationService.getUiConfiguration();
        settings.setWebConfiguration(uiConfigurations);
        return settings;
    }

    /**
     * Builds three lists: one entry per basestation, one per transceiver across all basestations,
     * and one aggregated entry per ESL driver type covering every linked label.
     */
    private StatisticsDataInfrastructure getInfrastructure() {
        StatisticsDataInfrastructure infrastructure = new StatisticsDataInfrastructure();
        List<StatisticsDataInfrastructure.BasestationStatistics> basestations = new ArrayList<>();
        List<StatisticsDataInfrastructure.TransceiverStatistics> transceivers = new ArrayList<>();
        // Transceivers are collected inside the basestation loop, so the flat transceiver list is
        // grouped by basestation in the order the basestations are returned.
        for (Basestation basestation : infrastructureService.getAllBasestations()) {
            StatisticsDataInfrastructure.BasestationStatistics basestationStatistics
                    = new StatisticsDataInfrastructure.BasestationStatistics();
            basestationStatistics.setName(basestation.getName().getName());
            basestationStatistics.setAddress(basestation.getAddress());
            basestationStatistics.setHardwareId(basestation.getHardwareId());
            basestationStatistics.setState(basestation.getState().toString());
            basestationStatistics.setType(basestation.getType().getBsType().toString());
            basestationStatistics.setTypeDescription(basestation.getType().getBsDescription());
            basestations.add(basestationStatistics);

            for (Transceiver transceiver : basestation.getIRTransmissionEngine().getTransceivers()) {
                StatisticsDataInfrastructure.TransceiverStatistics transceiverStatistics
                        = new StatisticsDataInfrastructure.TransceiverStatistics();
                transceiverStatistics.setHardwareId(transceiver.getHardwareID());
                transceiverStatistics.setSoftwareId(transceiver.getSoftwareID());
                transceiverStatistics.setState(transceiver.getState().toString());
                transceiverStatistics.setType(transceiver.getInfo().getType());
                transceiverStatistics.setFamily(transceiver.getTransceverType());
                // The fail time is exported as milliseconds since the epoch via Date.getTime.
                transceiverStatistics.setFailTime(transceiver.getFailTime().getTime());
                transceivers.add(transceiverStatistics);
            }
        }
        // The subset service and its DB manager are built fresh for this call rather than
        // injected.
        ESLSubsetServiceInternal eslSubsetService = new ESLSubsetServiceImpl(new ESLSubsetServiceDBManagerImpl());
        // Keyed by driver type number. Because it is a TreeMap, the exported list comes out in
        // ascending type order, with one entry per type however many labels share it.
        Map<Integer, StatisticsDataInfrastructure.EslStatistics> eslStatisticsMap = new TreeMap<>();

        for (ValidESLBarcode linkedEsl : eslSubsetService.getSubset(null, ESLSubset.ALL_LINKED, false)) {
            // Each linked barcode is resolved to its full label, so this loop makes one
            // getPricerLabel call per linked label.
            PricerLabel pricerLabel = pricerLabelService.getPricerLabel(linkedEsl);
            DeviceCapabilities deviceCapabilities = pricerLabel.getDeviceCapabilities();
            StatisticsDataInfrastructure.EslStatistics eslStatistics;
            // An existing entry for the type is reused so that counts accumulate. A new entry
            // takes its type and product name from the first label of that type.
            if (eslStatisticsMap.containsKey(deviceCapabilities.getDriverType().getType())) {
                eslStatistics = eslStatisticsMap.get(deviceCapabilities.getDriverType().getType());
            } else {
                eslStatistics = new StatisticsDataInfrastructure.EslStatistics();
                eslStatistics.setType(pricerLabel.getDeviceCapabilities().getDriverType().getType());
                eslStatistics.setProductName(pricerLabel.getDeviceCapabilities().getDriverType().getName());
            }
            // Every linked label raises numLinked, but the state and battery switches below count
            // only the listed values, so their totals can be less than numLinked. For example,
            // three labels of one type in states OK, FAILED and an unlisted state give numLinked
            // 3, numStateOk 1 and numStateFailed 1.
            eslStatistics.setNumLinked(eslStatistics.getNumLinked() + 1);
            switch (pricerLabel.getPlState()) {
                case OK:
                    eslStatistics.setNumStateOk(eslStatistics.getNumStateOk() + 1);
                    break;
                case FAILED:
                    eslStatistics.setNumStateFailed(eslStatistics.getNumStateFailed() + 1);
                    break;
                case ROAMING:
                    eslStatistics.setNumStateRomaing(eslStatistics.getNumStateRomaing() + 1);
                    break;
                case WAITING_FOR_UPDATE:
                    eslStatistics.setNumStateWaitingForUpdate(eslStatistics.getNumStateWaitingForUpdate() + 1);
                    break;
                default:
                    break;
            }
            switch (pricerLabel.getEslBatteryState()) {
                case OK:
                    eslStatistics.setNumBatteryStateOk(eslStatistics.getNumBatteryStateOk() + 1);
                    break;
                case LOW:
                    eslStatistics.setNumBatteryStateLow(eslStatistics.getNumBatteryStateLow() + 1);
                    break;
                case UNKNOWN:
                    eslStatistics.setNumBatteryStateUnknown(eslStatistics.getNumBatteryStateUnknown() + 1);
                    break;
                default:
                    break;
            }
            // The put is needed for new entries; for reused ones it stores the same object again.
            eslStatisticsMap.put(deviceCapabilities.getDriverType().getType(), eslStatistics);
        }

        infrastructure.setBasestations(basestations);
        infrastructure.setTransceivers(transceivers);
        infrastructure.setEsls(new ArrayList<>(eslStatisticsMap.values()));
        return infrastructure;
    }

    /**
     * Gathers the visible item fields, one summary per ESL model with its view counts and
     * linked-label count, and the scheduled jobs.
     */
    private StatisticsDataConfiguration getConfiguration() {
        StatisticsDataConfiguration configuration = new StatisticsDataConfiguration();
        List<StatisticsDataConfiguration.ItemConfigurationStatistics> itemConfigurations = new ArrayList<>();
        for (ItemProperty itemProperty : itemPropertyService.getProperties()) {
            // Only properties whose source type is ITEM and whose visible flag is non-zero are
            // exported. Any other source type, or a visible value of 0, is skipped.
            if (itemProperty.getId().getSourceType() == ItemPropertyId.ItemPropertySourceType.ITEM &&
                    itemProperty.getId().getVisible() != 0) {
                StatisticsDataConfiguration.ItemConfigurationStatistics itemConfigurationStatistics
                        = new StatisticsDataConfiguration.ItemConfigurationStatistics();
                itemConfigurationStatistics.setFieldName(itemProperty.getName());
                itemConfigurationStatistics.setPriceField(itemProperty.isPriceField());
                itemConfigurations.add(itemConfigurationStatistics);
            }
        }

        List<StatisticsDataConfiguration.EslModelsStatistics> eslModels = new ArrayList<>();
        for (ESLModel model : eslConfigurationService.getAllModels()) {
            StatisticsDataConfiguration.EslModelsStatistics eslModelsStatistics
                    = new StatisticsDataConfiguration.EslModelsStatistics();
            eslModelsStatistics.setId(model.getId().getId());
            eslModelsStatistics.setProductName(model.getProduct().getName());
            eslModelsStatistics.setDefault(model.isDefault());
            eslModelsStatistics.setFlashOnTime(model.getFlashOnTime());
            eslModelsStatistics.setFlashOffTime(model.getFlashOffTime());
            eslModelsStatistics.setScrollTime(model.getScrollTime());
            eslModelsStatistics.setOrientation(model.getOrientation().toString());
            eslModelsStatistics.setHorizontalSplits(model.getHorizontalSplits());
            eslModelsStatistics.setVerticalSplits(model.getVerticalSplits());
            eslModelsStatistics.setSplitLineWidth(model.getSplitLineWidth());
            eslModelsStatistics.setDisabled(model.isDisabled());
            // Views are counted by type. A view whose type is none of INFO, PRICE or OVERLAY falls
            // through the switch and is not counted.
            for (ESLView eslView : model.getAllViews()) {
                switch (eslView.getType()) {
                    case INFO:
                        eslModelsStatistics.setNumInfoViews(eslModelsStatistics.getNumInfoViews() + 1);
                        break;
                    case PRICE:
                        eslModelsStatistics.setNumPriceViews(eslModelsStatistics.getNumPriceViews() + 1);
                        break;
                    case OVERLAY:
                        eslModelsStatistics.setNumOverlayViews(eslModelsStatistics.getNumOverlayViews() + 1);
                        break;
                }
            }
            // The linked count comes from a separate query per model, not from the label loop in
            // getInfrastructure.
            eslModelsStatistics.setNumLinked(pldbManager.getNofLinksWithModel(model.getId()));
            eslModels.add(eslModelsStatistics);
        }
        configuration.setItems(itemConfigurations);
        configuration.setEslModels(eslModels);
        // Jobs come from the JobSchedulerImpl singleton, not from an injected service.
        configuration.setJobs(JobSchedulerImpl.getSingleton().getAllScheduledJobs());
        return configuration;
    }

    /**
     * Builds four update lists, each limited to entries at or after the last successful submit
     * time: ESL status and activity per date, back-office command runs, pick lists and
     * task-to-light lists.
     */
    private StatisticsDataUpdates getUpdates() throws ParseException {

        StatisticsDataUpdates updates = new StatisticsDataUpdates();
        // 1. Calculate the points in time to fetch updates from
        long lastSuccessfulSubmit = systemParameter.getLong(SystemParameters.STATISTICS_LAST_SUCCESSFUL_SUBMIT);
        int statisticsIntervalInDays = systemParameter.getInt(SystemParameters.STATISTICS_INTERVAL);
        // 2. Fetch historic information
        Map<Date, StatisticsDataUpdates.EslUpdateStatistics> eslUpdateStatisticsMap = new TreeMap<>();

        // With no earlier submit, the status history window is 4 * 365 = 1460 days. With a last
        // submit and an interval of 7 days, it is 7 + 1 = 8 days. The time check below still drops
        // rows older than the submit.
        int noOfHistoryDaysOfInterest = (lastSuccessfulSubmit == 0) ? 4 * 365 : statisticsIntervalInDays + 1;
        for (EslStatusHistory eslStatusHistory : pldbManager.getEslStatusHistoryForNofDays(noOfHistoryDaysOfInterest)) {
            // Rows dated before the last submit are skipped even inside the window, so only rows
            // from the submit time onward are kept.
            if (eslStatusHistory.getDate().getTime() < lastSuccessfulSubmit) {
                continue;
            }
            StatisticsDataUpdates.EslUpdateStatistics eslUpdateStatistics;
            // Rows are merged by exact Date, so status rows and the activity rows further down
            // that share a date end up in one entry.
            if (eslUpdateStatisticsMap.containsKey(eslStatusHistory.getDate())) {
                eslUpdateStatistics = eslUpdateStatisticsMap.get(eslStatusHistory.getDate());
            } else {
                eslUpdateStatistics = new StatisticsDataUpdates.EslUpdateStatistics();
                // For example, a date of 86,400,000 ms gives id 86,400, and the same date always
                // gives the same id.
                eslUpdateStatistics.setId((int)(eslStatusHistory.getDate().getTime() / 1000)); // Timestamp in seconds as ID
                eslUpdateStatistics.setDate(eslStatusHistory.getDate().getTime());
            }
            // Each case sets the count rather than adding to it, so when two rows share a date and
            // state, the later one wins. States other than 0, 1, 2 and 6 contribute nothing.
            switch (eslStatusHistory.getState()) {
                case 0:
                    eslUpdateStatistics.setNumStateOk(eslStatusHistory.getNoOfEsls());
                    break;
                case 1:
                    eslUpdateStatistics.setNumStateWaitingForUpdate(eslStatusHistory.getNoOfEsls());
                    break;
                case 2:
                    eslUpdateStatistics.setNumStateRoaming(eslStatusHistory.getNoOfEsls());
                    break;
                case 6:
                    eslUpdateStatistics.setNumStateFailed(eslStatusHistory.getNoOfEsls());
                    break;
                default:
                    // Ignore other values;
                    break;
            }
            eslUpdateStatisticsMap.put(eslStatusHistory.getDate(), eslUpdateStatistics);
        }
        // The activity history window is 4 * 12 = 48 months when nothing was submitted before,
        // otherwise 1 month. Rows are again filtered by the submit time.
        int noOfHistoryMonthsOfInterest = (lastSuccessfulSubmit == 0) ? 4 * 12 : 1;
        List<EslHistory> eslHistories = pldbManager.getEslHistoryForNofMonths(noOfHistoryMonthsOfInterest);
        for (EslHistory eslHistory : eslHistories) {
            if (eslHistory.getDate().getTime() < lastSuccessfulSubmit) {
                continue;
            }
            StatisticsDataUpdates.EslUpdateStatistics eslUpdateStatistics;
            if (eslUpdateStatisticsMap.containsKey(eslHistory.getDate())) {
                eslUpdateStatistics = eslUpdateStatisticsMap.get(eslHistory.getDate());
            } else {
                eslUpdateStatistics = new StatisticsDataUpdates.EslUpdateStatistics();
                eslUpdateStatistics.setId((int)(eslHistory.getDate().getTime() / 1000)); // Timestamp in seconds as ID
                eslUpdateStatistics.setDate(eslHistory.getDate().getTime());
            }
            // Links, unlinks and changes overwrite values from any earlier row with the same date,
            // while the state counts set above are left intact.
            eslUpdateStatistics.setNumLinks(eslHistory.getLinks());
            eslUpdateStatistics.setNumUnlinks(eslHistory.getUnlinks());
            eslUpdateStatistics.setNumPriceChanges(eslHistory.getChanges());
            eslUpdateStatisticsMap.put(eslHistory.getDate(), eslUpdateStatistics);
        }
        List<StatisticsDataUpdates.PfiUpdateStatistics> pfiUpdateStatisticses = new ArrayList<>();

        // Back-office history is read page by page from a context bean. The loop ends when no page
        // follows, or after a page that held a command finished before the last submit.
        BackOfficeServiceInternal backOfficeService = PricerApplicationContextHolder.getBean(BackOfficeServiceInternal.class);
        int pageNo = 0;
        while (true) {
            Page<BackOfficeCommandHistory> page = backOfficeService.getCommandHistory(pageNo);
            boolean done = false;
            for (BackOfficeCommandHistory commandHistory : page) {
                if (commandHistory.getBackOfficeProcessingDone() == null) {
                    // Skip commands whose processing never finished
                    continue;
                }
                // One older command makes this page the last one fetched, but the remaining
                // entries on the page are still checked one by one. Commands on later pages are
                // never requested and so are not exported.
                if (commandHistory.getBackOfficeProcessingDone().getTime().getTime() < lastSuccessfulSubmit) {
                    done = true;
                    continue;
                }
                // Failed records are the sum of counts whose result code is not a success. For
                // example, a count of 10 for a success code and counts of 2 and 1 for two failure
                // codes give 3.
                long failed = 0;
                Map<ResultCode, Long> status = backOfficeService.getUpdateStatusCounts(commandHistory);
                for (Map.Entry<ResultCode, Long> e : status.entrySet()) {
                    if (!e.getKey().isSuccess()) {
                        failed += e.getValue();
                    }
                }
                StatisticsDataUpdates.PfiUpdateStatistics pfiUpdateStatistics = new StatisticsDataUpdates.PfiUpdateStatistics();
                // For example, command id 42 becomes 100000042.
                pfiUpdateStatistics.setId(commandHistory.getId() + 100000000L); // Avoid conflicts with ID used for ESL updates
                // Command types are joined into one comma-separated string; StringUtils.join
                // yields null when given null.
                String command = StringUtils.join(backOfficeService.getCommandTypes(commandHistory), ',');
                pfiUpdateStatistics.setCommand(command);
                pfiUpdateStatistics.setNumRecords(backOfficeService.getNumberOfRecords(commandHistory));
                pfiUpdateStatistics.setNumErrorRecords(failed);
                pfiUpdateStatistics.setUpdateStartTime(commandHistory.getFileProcessingStarted().getTime());
                pfiUpdateStatistics.setUpdateEndTime(commandHistory.getBackOfficeProcessingDone().getTime().getTime());
                // The data file size is converted from bytes to units of 1024 and rounded to the
                // nearest whole number. 1536 bytes gives 1.5, which rounds to "2"; 1500 bytes
                // gives about 1.46 and becomes "1".
                pfiUpdateStatistics.setFileSize(Long.toString(Math.round(commandHistory.getDataFileSize() / 1024.0)));

                pfiUpdateStatisticses.add(pfiUpdateStatistics);

            }
            // Stops after the last page, or after any page that contained an older command.
            if (!page.hasNext() || done) {
                break;
            }
            // The next page number is taken from the page itself rather than by incrementing
            // pageNo.
            pageNo = page.nextPageable().getPageNumber();
        }

        // Pick lists are fetched 100 per page, newest change first. Once a list changed before the
        // last submit appears, every later page holds only older lists and is not requested.
        List<PickList> pickLists = new ArrayList<>();
        pageNo = 0;
        while (true) {
            Page<PickList> page = pickListService.getPickLists(
                    new PageRequest(pageNo, 100, new Sort(Sort.Direction.DESC, "changed")), null
            );
            boolean done = false;
            for (PickList pickList : page) {
                if (pickList.getChanged().getTime() < lastSuccessfulSubmit) {
                    done = true;
                    continue;
                }
                // Drop the back-reference to the parent list before export
                for (PickListItem item : pickList.getItems()) {
                    // Clearing happens before the list is added, so every exported item has its
                    // parent reference cleared.
                    item.setPickList(null);
                }
                pickLists.add(pickList);
            }
            if (!page.hasNext() || done) {
                break;
            }
            pageNo = page.nextPageable().getPageNumber();
        }
        // Task-to-light lists use the same newest-first paging of 100 and the same stop rule as
        // pick lists.
        List<TaskToLightList> taskToLightLists = new ArrayList<>();
        pageNo = 0;
        while (true) {
            Page<TaskToLightList> page = taskToLightService.getTaskToLightLists(
                    new PageRequest(pageNo, 100, new Sort(Sort.Direction.DESC, "changed")), null
            );
            boolean done = false;
            for (TaskToLightList taskToLightList : page) {
                if (taskToLightList.getChanged().getTime() < lastSuccessfulSubmit) {
                    done = true;
                    continue;
                }
                // Drop the back-references to the parent list before export
                for (TaskToLightListItem item : taskToLightList.getItems()) {
                    item.setTaskToLightList(null);
                }
                // Both items and tasks point back to the list, so both kinds of reference are
                // cleared.
                for (TaskToLightListTask task : taskToLightList.getTasks()) {
                    task.setTaskToLightList(null);
                }
                taskToLightLists.add(taskToLightList);
            }
            if (!page.hasNext() || done) {
                break;
            }
            pageNo = page.nextPageable().getPageNumber();
        }

        // ESL updates come out in ascending date order because the map is a TreeMap keyed by Date.
        updates.setEslUpdates(new ArrayList<>(eslUpdateStatisticsMap.values()));
        updates.setPfiUpdates(pfiUpdateStatisticses);
        updates.setPickLists(pickLists);
        updates.setTaskToLightLists(taskToLightLists);
        return updates;
    }

    /**
     * Copies store details from the store information service and adds the server's current time
     * zone and business hours.
     */
    private StatisticsDataStoreInformation getStoreInformation() {
        StatisticsDataStoreInformation statisticsDataStoreInformation = new StatisticsDataStoreInformation();
        StoreInformation storeInformation = storeInformationService.getStoreInformation();
        statisticsDataStoreInformation.setId(storeInformation.getId());
        statisticsDataStoreInformation.setStoreName(storeInformation.getStoreName());
        statisticsDataStoreInformation.setStoreChain(storeInformation.getStoreChain());
        statisticsDataStoreInformation.setAddress1(storeInformation.getAddress1());
        statisticsDataStoreInformation.setAddress2(storeInformation.getAddress2());
        statisticsDataStoreInformation.setAddress3(storeInformation.getAddress3());
        statisticsDataStoreInformation.setZipCode(storeInformation.getZipCode());
        statisticsDataStoreInformation.setCountry(storeInformation.getCountry());
        statisticsDataStoreInformation.setStatisticsEnabled(storeInformation.isStatisticsEnabled());

        // Add time zone info to be able to convert back to correct time zone
        TimeZone timeZone = TimeZone.getDefault();
        long timestamp = new Date().getTime();
        // The offset is in milliseconds and includes any daylight saving in force at this instant,
        // so one server can report different offsets at different times of year. For example, one
        // hour ahead of UTC gives 3,600,000.
        statisticsDataStoreInformation.setTimeOffset(timeZone.getOffset(timestamp));
        statisticsDataStoreInformation.setTimeZone(timeZone.getID());

        List<StatisticsDataStoreInformation.StoreBusinessHoursStatistics> businessHours = new ArrayList<>();
        // Adds one entry per stored business-hours entry, in the order the store information
        // returns them.
        storeInformation.getBusinessHours().forEach(h -> {
            businessHours.add(new StatisticsDataStoreInformation.StoreBusinessHoursStatistics(
                    h.getDay().name(),
                    h.getDay().name(),
                    h.getFromTime(),
                    h.getToTime()));
        });
        statisticsDataStoreInformation.setStoreBusinessHoursStatistics(businessHours);
        return statisticsDataStoreInformation;
    }

    /**
     * Converts the active, non-active and invalid license keys into three separate sets of the
     * same shape, copying each key field by field.
     */
    private StatisticsLicenses getLicenses() {
        StatisticsLicenses statisticsLicenses = new StatisticsLicenses();

        // A HashSet keeps no order. Whether two keys with the same field values collapse into one
        // depends on how LicenseKeyStatistics defines equality.
        Set<StatisticsLicenses.LicenseKeyStatistics> allActiveLicenseKeys = new HashSet<>();
        for (LicenseKey key : licenseService.getAllActiveLicenseKeys()) {
            allActiveLicenseKeys.add(new StatisticsLicenses.LicenseKeyStatistics(
                    key.getLicenseId(),
                    key.getLicenseEntityId(),
                    key.getCreatedBy(),
                    key.getLicensee(),
                    key.getStoreId(),
                    key.getStoreHash(),
                    key.getChainId(),
                    key.getChainHash(),
                    key.getCreationDate(),
                    key.getExpiryDate(),
                    key.getLicenseFeatures()));
        }

        Set<StatisticsLicenses.LicenseKeyStatistics> allNonActiveLicenseKeys = new HashSet<>();
        for (LicenseKey key : licenseService.getAllNonActiveLicenseKeys()) {
            allNonActiveLicenseKeys.add(new StatisticsLicenses.LicenseKeyStatistics(
                    key.getLicenseId(),
                    key.getLicenseEntityId(),
                    key.getCreatedBy(),
                    key.getLicensee(),
                    key.getStoreId(),
                    key.getStoreHash(),
                    key.getChainId(),
                    key.getChainHash(),
                    key.getCreationDate(),
                    key.getExpiryDate(),
                    key.getLicenseFeatures()));
        }

        Set<StatisticsLicenses.LicenseKeyStatistics> allInvalidLicenseKeys = new HashSet<>();
        for (LicenseKey key : licenseService.getAllInvalidLicenseKeys()) {
            allInvalidLicenseKeys.add(new StatisticsLicenses.LicenseKeyStatistics(
                    key.getLicenseId(),
                    key.getLicenseEntityId(),
                    key.getCreatedBy(),
                    key.getLicensee(),
                    key.getStoreId(),
                    key.getStoreHash(),
                    key.getChainId(),
                    key.getChainHash(),
                    key.getCreationDate(),
                    key.getExpiryDate(),
                    key.getLicenseFeatures()));
        }

        // The three sets are built independently, so a key returned by more than one service call
        // appears in each matching set.
        statisticsLicenses.setActive(allActiveLicenseKeys);
        statisticsLicenses.setInactive(allNonActiveLicenseKeys);
        statisticsLicenses.setInvalid(allInvalidLicenseKeys);
        return statisticsLicenses;
    }

}
