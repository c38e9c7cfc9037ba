/*
 * Queues a label for cloud update by saving a request for its barcode through the request DAO in
 * one transaction. A request is saved only when the cloud registration parameter is set and the
 * label's display type is not IRKEY. The method carries the cloud items license requirement,
 * marked silent.
 */
package se.tortevio.esl.cloud;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.jpa.entity.CloudLabelUpdateRequest;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseRequired;

@Service("CloudLabelUpdateService")
public class CloudLabelUpdateServiceImpl implements CloudLabelUpdateService {
	private static final Logger log = LogManager.getLogger(CloudLabelUpdateServiceImpl.class);

	private CloudLabelUpdateRequestDao cloudLabelUpdateRequestRepository;
	private SystemParameterInternal systemParameter;
	private DeviceCapabilityReader reader;

	@Autowired
	public CloudLabelUpdateServiceImpl(CloudLabelUpdateRequestDao cloudLabelUpdateRequestRepository, SystemParameterInternal systemParameter,
			DeviceCapabilityReader reader) {
		this.cloudLabelUpdateRequestRepository = cloudLabelUpdateRequestRepository;
		this.systemParameter = systemParameter;
		this.reader = reader;
	}

	@Transactional
	@LicenseRequired(value = LicenseFeature.HIDDEN_FEATURE_CLOUD_ITEMS, silent = true)
	@Override
	public void addLabelForSubmission(ValidESLBarcode barcode) {
		// An empty cloud registration parameter ends the call before the device type is read, so
		// nothing is queued.
		if (systemParameter.getString(SystemParameters.CLOUD_REGISTRATION).isEmpty()) {
			return;
		}
		    
		// The display type comes from the driver type that the capability reader resolves for this
		// barcode.
		EslDisplayType displayType = reader.getDriverType(barcode).getDisplayType();
        // IRKEY labels are only logged, and every other display type gets exactly one request
        // saved.
        if (displayType == EslDisplayType.IRKEY) {
            log.debug("L45097 : {} IRKEY not sent to cloud.", barcode);
        } else {
            this.cloudLabelUpdateRequestRepository.save(new CloudLabelUpdateRequest(barcode));
        }
	}
}
