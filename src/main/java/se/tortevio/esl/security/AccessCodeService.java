/*
 * Declares requesting and releasing access codes for lists of label barcodes, a second-stage
 * release, a boxed Integer code per barcode, and registering the server.
 */
package se.tortevio.esl.security;

import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.RegistrationStatus;

public interface AccessCodeService {

	void request(List<ValidESLBarcode> barcodes);

	void secondStageRelease();

	void release(List<ValidESLBarcode> barcodes);

	Integer getAccessCode(ValidESLBarcode barcode);

	RegistrationStatus registerServer(String storeUuid, String storeName, String username, String password, int securityLevel, String storeInfo);
}
