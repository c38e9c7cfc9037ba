/*
 * Coordinates a store-wide access-code refresh: updateEslAccessCodes first makes sure a usable
 * store UUID is stored, then, when the security level is above zero, settles pending releases,
 * requests codes for labels that have none, and queues commands that push server codes to labels.
 * Label rows come from PricerLabelRepository, code handling is delegated to AccessCodeService, and
 * label commands go onto PLRequestQueue. registerServer passes straight through to
 * AccessCodeService.
 */
package se.tortevio.esl.security;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.repositories.PricerLabelRepository;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.d1dm.SetNewAccessCodeData;

@Service("EslSecurityService")
public class EslSecurityServiceImpl implements EslSecurityServiceInternal {
    private static final Logger log = LogManager.getLogger(EslSecurityServiceImpl.class);

    private final PricerLabelRepository pricerLabelRepository;

    private final AccessCodeService accessCodeService;

    private final SystemParameterInternal systemParameter;

    private final PLRequestQueue plRequestQueue;

    private final UuidService uuidService;

    private final LicenseServiceInternal licenseService;

    @Autowired
    public EslSecurityServiceImpl(PricerLabelRepository pricerLabelRepository, AccessCodeService accessCodeService, SystemParameterInternal systemParameter, PLRequestQueue plRequestQueue, UuidService uuidService, LicenseServiceInternal licenseService) {
        this.pricerLabelRepository = pricerLabelRepository;
        this.accessCodeService = accessCodeService;
        this.systemParameter = systemParameter;
        this.plRequestQueue = plRequestQueue;
        this.uuidService = uuidService;
        this.licenseService = licenseService;
    }

    @Override
    public void updateEslAccessCodes(final boolean requiresPostForcedUpdate) {
        // Runs before the level check, so a store UUID is ensured even with security off; the
        // access-code calls read STORE_UUID for their batches.
        verifyStoreUuid();
        if (systemParameter.getInt(SystemParameters.ESL_SECURITY_LEVEL) > 0) {
            // Order matters: released codes are unlocked first, then codes are requested for
            // labels lacking one, and label commands are queued last.
            accessCodeService.secondStageRelease();
            getAccessCodes();
            updateLabels(requiresPostForcedUpdate);
        }
    }

    private void getAccessCodes() {
        final List<PricerLabelEntity> allLabels = pricerLabelRepository.findByServerAccessCodeIsNull();
        log.debug("L52453 : Getting access codes for " + allLabels.size() + " labels.");
        // Batches of at most 1000 labels; e.g. 2300 labels make three request calls, and a batch
        // whose labels are all flagged released makes none.
        List<List<PricerLabelEntity>> lists = Lists.partition(allLabels, 1000);
        for (List<PricerLabelEntity> labels : lists) {
            List<ValidESLBarcode> barcodes = new ArrayList<>(1000);
            for (PricerLabelEntity label : labels) {
                // Labels whose code is flagged released are skipped, so a code awaiting release is
                // not requested again.
                if (!label.isAccessCodeReleased()) {
                    barcodes.add(label.getBarcode());
                }
            }
            if (!barcodes.isEmpty()) accessCodeService.request(barcodes);
        }
    }

    private void updateLabels(final boolean requiresPostForcedUpdate) {
        // At most 10000 labels per call; e.g. 25000 labels with an invalid code means the first
        // 10000 are handled and the remaining 15000 are left for another call.
        final List<PricerLabelEntity> allLabels = pricerLabelRepository.findByServerAccessCodeIsInvalid();
        int n = 10000;
        if (allLabels.size() < n) n = allLabels.size();
        final List<PricerLabelEntity> labels = allLabels.subList(0, n);
        log.debug("L52360 : Updating access codes on " + labels.size() + " labels.");
        for (PricerLabelEntity esl : labels) {
            // A label without a server code gets no command, only a debug line.
            if (esl.getServerAccessCode() == null) {
                log.debug("L67297 : {} No server access code available.", esl.getBarcode());
                continue;
            }
            PLRequest plRequest = new PLRequest(PLRequestType.SET_NEW_ACCESS_CODE, esl.getBarcode(), TransmissionPriority.SNAC);
            // When requiresPostForcedUpdate is set, FORCED_UPDATE is passed as the third argument
            // of the command data, otherwise null.
            SetNewAccessCodeData data = new SetNewAccessCodeData(esl.getServerAccessCode().getAccessCode(), null, requiresPostForcedUpdate ? PLRequestType.FORCED_UPDATE : null);
            plRequest.setCommandData(data);
            plRequestQueue.add(plRequest);
        }
    }


    private void verifyStoreUuid() {
        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
        // A missing, empty or rejected UUID leads to regeneration; a string that is not a UUID
        // makes UUID.fromString throw IllegalArgumentException instead.
        if (storeUuid == null || storeUuid.length() == 0 || !uuidService.validateUUID(UUID.fromString(storeUuid))) {
            log.info("L52802 : Generating new Store UUID.");
            final UUID newUuid = uuidService.generateStoreUuid();
            // If generation fails nothing is changed, and updateEslAccessCodes goes on with the
            // old value.
            if (newUuid == null) {
                log.error("Could not generate Store UUID.");
                return;
            }
            storeUuid = newUuid.toString();
            // Storing a new UUID also clears CLOUD_REGISTRATION to an empty string and rebuilds
            // the license.
            systemParameter.update(SystemParameters.STORE_UUID, storeUuid);
            systemParameter.update(SystemParameters.CLOUD_REGISTRATION, "");
            licenseService.rebuildLicense();
        }
    }

    @Override
    public RegistrationStatus registerServer(String storeUuid, String storeName, String username, String password, int securityLevel, String storeInfo) {
        return accessCodeService.registerServer(storeUuid, storeName, username, password, securityLevel, storeInfo);
    }

}
