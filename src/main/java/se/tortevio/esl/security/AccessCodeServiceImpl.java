/*
 * Obtains, stores, locks and releases per-label access codes through one of two
 * AccessCodeServerService beans, picked by the ESL_SECURITY_LEVEL parameter: 1 selects the local
 * bean, 2 the cloud bean, and any other value makes request and secondStageRelease return without
 * doing anything. request fetches codes for a batch of barcodes, saves those that came back with a
 * code, then asks the server to lock the batch. release only flags stored codes as released, and
 * secondStageRelease later unlocks flagged codes on the server, deleting the accepted ones and
 * raising a warning alert for the rejected ones. registerServer takes the level as an argument
 * instead of reading the parameter.
 */
package se.tortevio.esl.security;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.security.accesscodeserver.AccessCodeServerService;
import se.tortevio.esl.security.accesscodeserver.EslAccessCodeBatch;
import se.tortevio.esl.security.accesscodeserver.EslBatch;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.jpa.entity.EslAccessCode;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.EslAccessCodeRepository;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("AccessCodeService")
public class AccessCodeServiceImpl implements AccessCodeService {
    private static final Logger log = LogManager.getLogger(AccessCodeServiceImpl.class);

    @Autowired
    @Qualifier("CloudAccessCodeServerService")
    private AccessCodeServerService cloudAccessCodeServerService;

    @Autowired
    @Qualifier("LocalAccessCodeServerService")
    private AccessCodeServerService localAccessCodeServerService;

    @Autowired
    private EslAccessCodeRepository accessCodeRepository;

    @Autowired
    private SystemParameterInternal systemParameter;

    @Autowired
    private ServerAlertServiceInternal serverAlertService;

    @Override
    @Transactional
    public void request(List<ValidESLBarcode> barcodes) {
        final AccessCodeServerService accessCodeServerService;
        // Any level other than 1 or 2 means no server is contacted and nothing is stored.
        switch (systemParameter.getInt(SystemParameters.ESL_SECURITY_LEVEL)) {
            case 1:
                accessCodeServerService = localAccessCodeServerService;
                break;
            case 2:
                accessCodeServerService = cloudAccessCodeServerService;
                break;
            default:
                return;
        }
        List<String> barcodeList = new ArrayList<>();
        // Only barcode strings go into the batch, and the same batch object is reused for the lock
        // call below.
        for (ValidESLBarcode barcode : barcodes) {
            barcodeList.add(barcode.getBarcode());
        }
        String storeId = systemParameter.getString(SystemParameters.STORE_UUID);
        EslBatch batch = new EslBatch(storeId, barcodeList);
        List<EslAccessCode> accessCodes = accessCodeServerService.getAccessCodes(batch);
        // A null answer from the server skips both saving and locking.
        if (accessCodes != null) {
            // Iterator removal drops entries without a code so they are never saved; this needs
            // the returned list to support remove, or it throws UnsupportedOperationException.
            for (Iterator<EslAccessCode> it = accessCodes.iterator(); it.hasNext(); ) {
                EslAccessCode eac = it.next();
                if (eac.getAccessCode() == null) {
                    log.debug("L67350 : {} Failed to get access code.", eac.getBarcode());
                    it.remove();
                }
            }
            // Codes are saved before locking, and lock errors are caught below, so a failed lock
            // still lets the saved codes commit with the transaction.
            accessCodeRepository.save(accessCodes);
            // Lock barcodes.

            try {
                // Locking sends the original batch, including barcodes whose code was missing;
                // barcodes answered "NOK" are only logged, and a null result fails inside the try
                // and is logged too.
                Map<String, String> result = accessCodeServerService.lockAccessCodes(batch);
                for (Map.Entry<String, String> e : result.entrySet()) {
                    if ("NOK".equals(e.getValue())) {
                        log.error("L52450 : Failed to get access code for barcode: " + e.getKey());
                    }
                }
            } catch (Exception e) {
                log.error("L52452 : Failed to lock barcodes.", e);
            }
        }
    }

    @Override
    @Transactional
    public void secondStageRelease() {
        final AccessCodeServerService accessCodeServerService;
        switch (systemParameter.getInt(SystemParameters.ESL_SECURITY_LEVEL)) {
            case 1:
                accessCodeServerService = localAccessCodeServerService;
                break;
            case 2:
                accessCodeServerService = cloudAccessCodeServerService;
                break;
            default:
                return;
        }
        String storeId = systemParameter.getString(SystemParameters.STORE_UUID);
        // Only codes already flagged by release are handled here.
        List<EslAccessCode> allAccessCodes = accessCodeRepository.findByReleased(true);
        // Chunks of at most 1000 codes; e.g. 2500 flagged codes give three unlock calls of 1000,
        // 1000 and 500.
        List<List<EslAccessCode>> lists = Lists.partition(allAccessCodes, 1000);
        String barcodes = "";
        for (List<EslAccessCode> accessCodes : lists) {
            if (accessCodes.iterator().hasNext()) {
                EslAccessCodeBatch batch = new EslAccessCodeBatch(storeId, accessCodes);
                Map<String, String> result = accessCodeServerService.unlockAccessCodes(batch);
                // Any status other than "NOK" counts as unlocked and deletes the stored code by
                // barcode; "NOK" barcodes keep their released flag, so the next call retries them.
                for (Map.Entry<String, String> e : result.entrySet()) {
                    if ("NOK".equals(e.getValue())) {
                        log.info("L52451 : Failed to release access code for barcode: " + e.getKey());
                        barcodes += e.getKey() + ", ";
                    } else {
                        // Only barcodes not marked NOK are deleted. Failed ones stay stored for a
                        // later release and are collected for the alert.
                        accessCodeRepository.delete(e.getKey());
                    }
                }
            }
        }
        // Drops the trailing ", " separator; e.g. "A, B, " becomes "A, B".
        if (barcodes.length() > 0) {
            // Time for an alert
            barcodes = barcodes.substring(0, barcodes.length() - 2);
            ServerAlert alert = new ServerAlert(AlertSeverity.WARNING, AlertName.Security, true, "alert.message.access.code");
            // The joined barcode string is the single value supplied to the alert message.
            alert.getAlertDescription().setValues(new Object[]{barcodes});
            serverAlertService.addOrRemoveAlert(alert);
        }
    }

    @Override
    @Transactional
    public void release(List<ValidESLBarcode> barcodes) {
        // Important, we must not remove this until it is sucessfully removed from the server.
        List<String> barcodeList = new ArrayList<>();
        // No level check and no server call happen here; the server only learns of the release in
        // secondStageRelease.
        for (ValidESLBarcode barcode : barcodes) {
            barcodeList.add(barcode.getBarcode());
        }
        // Barcodes with no stored code are absent from the result, so nothing is created for them.
        Iterable<EslAccessCode> accessCodes = accessCodeRepository.findAll(barcodeList);
        for (EslAccessCode accessCode : accessCodes) {
            accessCode.setReleased(true);
        }
        accessCodeRepository.save(accessCodes);
    }

    @Override
    public Integer getAccessCode(ValidESLBarcode barcode) {
        // Read straight from stored codes; no server is contacted.
        return accessCodeRepository.findOneAccessCode(barcode.getBarcode());
    }

    @Override
    public RegistrationStatus registerServer(String storeUuid, String storeName, String username, String password, int securityLevel, String storeInfo) {
        final AccessCodeServerService accessCodeServerService;
        // Same level mapping as the other methods, but an unknown level yields FAILED instead of
        // returning silently.
        switch (securityLevel) {
            case 1:
                accessCodeServerService = localAccessCodeServerService;
                break;
            case 2:
                accessCodeServerService = cloudAccessCodeServerService;
                break;
            default:
                return RegistrationStatus.FAILED;
        }
        return accessCodeServerService.registerServer(storeUuid, storeName, username, password, storeInfo);
    }

}
