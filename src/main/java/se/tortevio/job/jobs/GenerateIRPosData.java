/*
 * Queues GENERATE_IR_POS requests for a chosen set of labels plus every configured fingerprint
 * label. A GenerateIrPosDataJobMonitor finishes the run once all done callbacks arrive. executeJob
 * checks the configuration and collects fingerprint barcodes from the cloud fingerprint state. It
 * then selects labels by item ids, by an item property with one or more values, or, with no
 * parameters, every linked label. The selection is merged with the fingerprints into one set
 * without duplicates, and each barcode goes through the static generateRequest, which
 * FingerprintCalibrationJob also uses. The 0/1 results are summed into the done count given to the
 * monitor.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.job.SchedulableJob;
import se.tortevio.job.jobs.initialtasks.IrPosInitialTask;
import se.tortevio.job.jobs.initialtasks.SubcellsFromEslsInitialTask;
import se.tortevio.job.scheduler.JobAsyncJobDoneNotifier;
import se.tortevio.job.scheduler.JobMonitor;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeData;
import se.tortevio.pricerlabel.request.PLRequestTypeGenerateIrPos;
import se.tortevio.pricerlabel.request.PLRequestTypeIRPos;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.search.SearchServiceInternal;

@Component("GenerateIRPosData")
public class GenerateIRPosData extends IRPosJob {
    private static final Logger log = LogManager.getLogger(GenerateIRPosData.class);
    private final PricerLabelServiceInternal pricerLabelService;
    private final PLRequestQueue requestQueue;
    private final ItemPropertyServiceInternal itemPropertyService;
    private final SearchServiceInternal searchService;
    private final IrCloudPositionService irCloudPositionService;
    private final DeviceCapabilityReader deviceCapabilityReader;
    private final JobSchedulerInternal jobScheduler;
    private final SubcellServiceInternal subcellService;

    /**
     * The value for this key is a comma-separated list of item ids; each id adds the barcodes of
     * all its multi-links.
     */
    public static final String PARAMETER_KEY_ITEMS = "ITEMS_TO_RUN_JOB";
    public static final String PARAMETER_KEY_ITEM_PROPERTY = "ITEM_PROPERTY_TO_RUN_JOB";
    /**
     * The value is a comma-separated list, and each entry is matched on its own against the
     * property named by PARAMETER_KEY_ITEM_PROPERTY.
     */
    private static final String PARAMETER_KEY_ITEM_PROPERTY_VALUE = "ITEM_PROPERTY_VALUE";

    private static final int MAX_FINGERPRINT_ESL_TRANSMISSIONS = 25000;

    @Autowired
    public GenerateIRPosData(CloudApiServiceInternal cloudApiService,
                             InfrastructureServiceInternal infraService,
                             ServerAlertServiceInternal alertService,
                             PricerLabelServiceInternal pricerLabelService,
                             PLRequestQueue requestQueue,
                             ItemPropertyServiceInternal itemPropertyService,
                             SearchServiceInternal searchService,
                             IrCloudPositionService irCloudPositionService,
                             DeviceCapabilityReader deviceCapabilityReader,
                             JobSchedulerInternal jobScheduler,
                             SubcellServiceInternal subcellService) {
        super(cloudApiService, infraService, alertService);
        this.pricerLabelService = pricerLabelService;
        this.requestQueue = requestQueue;
        this.itemPropertyService = itemPropertyService;
        this.searchService = searchService;
        this.irCloudPositionService = irCloudPositionService;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.jobScheduler = jobScheduler;
        this.subcellService = subcellService;
    }

    @Override
    public boolean hasDuration() {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        List<RemoteSchedulableJob.ExtraParameter> result = new ArrayList<>();
        result.add(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_ITEMS, true));
        // Only ITEM-sourced properties that are visible in the web GUI are offered as choices for
        // the property parameter.
        List<String> itemProperties = this.itemPropertyService.getProperties(ItemPropertyId.ItemPropertySourceType.ITEM).stream().filter(ItemProperty::isVisibleInWebGui).map(ItemProperty::getName).collect(Collectors.toList());
        result.add(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_ITEM_PROPERTY, true, itemProperties));
        result.add(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_ITEM_PROPERTY_VALUE, true));
        return result;
    }

    @Override
    public SchedulableJob.ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMinutes, Map<String, String> extraParameters) {
        if (!isConfigurationValid()) {
            log.warn("L45089 : System is not correctly configured to run GenerateIRPosData");
            return SchedulableJob.ExecuteJobStatus.FAILED;
        }

        // Handed to the monitor as this run's start time.
        long jobStartedTimestamp = System.currentTimeMillis();

        // Configured fingerprints.
        Set<ValidESLBarcode> fingerprints = new HashSet<>();
        // If the cloud reports no fingerprint state, the set stays empty. Otherwise each queued
        // selection includes these labels, whatever the parameters are.
        this.cloudApiService.getFingerprintState().ifPresent(fp -> fingerprints.addAll(fp.getMeasurements().stream()
                .map(e -> ValidESLBarcode.createFromSafeSource(e.getBarcode()))
                .collect(Collectors.toSet())));

        int requestsSent = 0;
        UUID jobId = UUID.randomUUID();

        // Monitors each request and calls allDone() when the last label has been tested on the last subcell.
        GenerateIrPosDataJobMonitor jobMonitor = new GenerateIrPosDataJobMonitor(new JobAsyncJobDoneNotifier(this.jobScheduler, scheduledJobId),
                jobId, this.irCloudPositionService, jobStartedTimestamp, IrpsRequestType.POSITIONING_SWEEP_FIRST);

        boolean itemPropertySet = extraParameters != null && extraParameters.containsKey(PARAMETER_KEY_ITEM_PROPERTY);
        boolean itemPropertyValueSet = extraParameters != null && extraParameters.containsKey(PARAMETER_KEY_ITEM_PROPERTY_VALUE);
        // True only when both property keys are present and are the only two entries.
        boolean itemPropAndValue = itemPropertySet && itemPropertyValueSet && extraParameters.size() == 2;

        // All the illegal constellations of parameters.
        if (itemPropertySet && extraParameters.size() == 1) {
            log.warn("L44947 : Scheduled job: GenerateIRPosData unable to run due to incorrect startup parameters. Item property set but not item property value.");
            return SchedulableJob.ExecuteJobStatus.FAILED;
        }
        if (itemPropertyValueSet && extraParameters.size() == 1) {
            log.warn("L44948 : Scheduled job: GenerateIRPosData unable to run due to incorrect startup parameters. Item property value set but not item property.");
            return SchedulableJob.ExecuteJobStatus.FAILED;
        }
        // Any map of two or more entries must be exactly the property/value pair. For example,
        // ITEMS_TO_RUN_JOB plus ITEM_PROPERTY_TO_RUN_JOB has size 2, but itemPropAndValue is
        // false, so it fails.
        if (extraParameters != null && extraParameters.size() > 1 && !itemPropAndValue) {
            String params = extraParameters.keySet().stream().collect(Collectors.joining(", "));
            log.warn("L44747 : Scheduled job: GenerateIRPosData unable to run due to incorrect startup parameters. Zero or exactly one " +
                    "of the parameters BS_TO_RUN_JOB, SUBCELLS_TO_RUN_JOB and ITEMS_TO_RUN_JOB must be specified. The configuration specified the following: {}", params);
            return SchedulableJob.ExecuteJobStatus.FAILED;
        }
        // After the checks above, a non-empty map holds either one entry or exactly the property
        // pair.
        if (extraParameters != null && !extraParameters.isEmpty()) {
            log.debug("L44755 : GenerateIRPosData executing with the following startup parameter: {}", extraParameters);
            // Only the first entry's key is examined. For the property pair either key may come
            // first, so the else-if tests both flags instead of this key.
            Map.Entry<String, String> entry = extraParameters.entrySet().iterator().next();
            if (entry.getKey().equals(PARAMETER_KEY_ITEMS)) {
                // For example, "A1,B2" gives item ids A1 and B2, and a label linked to both is
                // kept once in the set.
                String itemids[] = entry.getValue().split(",");
                Set<ValidESLBarcode> itemBarcodes = new HashSet<>();

                for (String itemid : itemids) {
                    Collection<ValidESLBarcode> barcodes = this.pricerLabelService.getMultiLink(new ItemId(itemid)).stream()
                            .map(MultiLink::getBarcode)
                            .collect(Collectors.toList());

                    itemBarcodes.addAll(barcodes);
                }
                requestsSent += generateRequest(fingerprints, itemBarcodes, this.requestQueue, jobId, jobMonitor);
            } else if (itemPropertySet && itemPropertyValueSet) {
                // Execute for all ELS:es where item property matches value.
                requestsSent += generateRequestsForItemGroup(fingerprints, extraParameters, jobId, jobMonitor);
            } else {
                // Reached for a single entry with an unrecognised key, for example {FOO=1}.
                log.warn("L44748 : Unknown parameter {}. Unable to execute job.", entry.getKey());
                return SchedulableJob.ExecuteJobStatus.FAILED;
            }
        } else {
            log.debug("L44775 : GenerateIRPosData executing for all ESLs in all subcells.");
            // With no parameters at all, every linked label is selected.
            requestsSent += generateRequestsForAllESLs(fingerprints, jobId, jobMonitor);
        }

        // Set only after every request is queued, because the total is known only then.
        jobMonitor.setDoneCallsExpected(requestsSent);

        // The monitor, through its notifier, completes the run later.
        return SchedulableJob.ExecuteJobStatus.RUNNING;
    }

    /**
     * Looks up matching ESL barcodes for each value and unions them, so a label that matches two
     * values is queued once. For example, "red,blue" runs two searches and merges their results.
     */
    private int generateRequestsForItemGroup(Set<ValidESLBarcode> fingerprints, Map<String, String> extraParameters, UUID jobId, GenerateIrPosDataJobMonitor jobMonitor) {
        int requestsSent = 0;
        String itemProperty = extraParameters.get(PARAMETER_KEY_ITEM_PROPERTY);
        String itemPropertyValueString = extraParameters.get(PARAMETER_KEY_ITEM_PROPERTY_VALUE);
        log.debug("L44949 : GenerateIRPosData: Executing for all labels where {}={}", itemProperty, itemPropertyValueString);
        String[] propertyVaules = itemPropertyValueString.split(",");
        Set<ValidESLBarcode> groupBarcodes = new HashSet<>();
        for (String propertyValue : propertyVaules) {
            // The property is looked up by name again for each value, and its id is paired with
            // the current value for the search.
            ItemPropertyValue itemPropertyValue = new ItemPropertyValue(this.itemPropertyService.getProperty(itemProperty).getId(), propertyValue);

            Collection<ValidESLBarcode> eslBarcodes = this.searchService.getEslBarcodesByItemProperty(itemPropertyValue).stream().map(ValidESLBarcode::createFromSafeSource).collect(Collectors.toList());

            log.debug("L44951 : GenerateIRPosData: Generating data for {} labels where {}={}", eslBarcodes.size(), itemProperty, propertyValue);
            // An empty match only logs a warning. The other values still proceed, and if every
            // value is empty only the fingerprint labels get requests.
            if (eslBarcodes.isEmpty()) {
                log.warn("L44952 : GenerateIRPosData: No labels found for {}={}", itemProperty, propertyValue);
            }

            groupBarcodes.addAll(eslBarcodes);
        }
        requestsSent += generateRequest(fingerprints, groupBarcodes, this.requestQueue, jobId, jobMonitor);
        return requestsSent;
    }

    private int generateRequestsForAllESLs(Set<ValidESLBarcode> fingerprints, UUID jobId, GenerateIrPosDataJobMonitor jobMonitor) {
        // The range 0 to Integer.MAX_VALUE fetches every linked label in one list.
        List<PLDBManager.LinkInfo> allLinkPLs = this.pricerLabelService.getAllLinkPLs(0, Integer.MAX_VALUE);
        log.debug("L44752 : GenerateIRPosData generating requests for {} labels", allLinkPLs.size());
        return generateRequest(fingerprints, allLinkPLs.stream().map(PLDBManager.LinkInfo::getBarcode).collect(Collectors.toList()),
                this.requestQueue,
                jobId,
                jobMonitor);
    }

    /**
     * Merges fingerprints and selected barcodes into one set, so a selected fingerprint label is
     * queued once. Example: 3 fingerprints and 10 selected labels with 2 overlapping give 11
     * barcodes, and one poster among them makes the sum 10.
     */
    private int generateRequest(Set<ValidESLBarcode> fingerprints, Collection<ValidESLBarcode> filteredBarcodes, PLRequestQueue requestQueue, UUID jobId, GenerateIrPosDataJobMonitor jobMonitor) {
        Set<ValidESLBarcode> barcodes = new HashSet<>(fingerprints.size() + filteredBarcodes.size());
        barcodes.addAll(fingerprints);
        barcodes.addAll(filteredBarcodes);
        return barcodes.stream()
                .mapToInt(barcode -> {
                    // Built per barcode, so no two requests share an initial task.
                    IrPosInitialTask initialTask = new SubcellsFromEslsInitialTask(this.subcellService);
                    return generateRequest(this.deviceCapabilityReader,
                            requestQueue,
                            barcode,
                            jobMonitor,
                            initialTask,
                            new PLRequestTypeGenerateIrPos(jobId, jobMonitor, barcode));
                }).
                        sum();
    }

    /**
     * <p> Generate a IR Position request for the given label. <p>
     * IRKEYs and posters are skipped.
     *
     * @return 1 if a request was queued, otherwise 0
     */
    public static int generateRequest(DeviceCapabilityReader reader, PLRequestQueue requestQueue, ValidESLBarcode barcode, JobMonitor jobMonitor, IrPosInitialTask initialTask, PLRequestTypeData commandData) {
        // The capability lookup runs for every barcode, before the display type decides whether a
        // request is queued.
        EslDisplayType displayType = reader.getDeviceCapabilities(barcode).getDriverType().getDisplayType();
        // Skipped labels return 0, so they are not counted in the monitor's expected done calls.
        if (displayType == EslDisplayType.IRKEY || displayType == EslDisplayType.POSTER) {
            log.debug("L45099 : {} IRKEYs or posters ignored during position/fingerprint jobs.");
            return 0;
        } else {
            PLRequest plRequest = new PLRequest(PLRequestType.GENERATE_IR_POS, barcode, TransmissionPriority.GenerateIrPos);
            // The command data is stored under PLRequestTypeIRPos.class, whether the caller passes
            // the generate or the fingerprint request type.
            plRequest.setCommandData(PLRequestTypeIRPos.class, commandData);
            plRequest.setInitialTask(initialTask);
            // The monitor is registered as the done callback; the 1 returned below keeps the
            // caller's count matched to this registration.
            plRequest.addDoneCallback(jobMonitor);
            requestQueue.add(plRequest);
            return 1;
        }
    }
}
