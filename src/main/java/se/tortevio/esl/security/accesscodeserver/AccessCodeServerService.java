/*
 * Declares fetching the access codes of an EslBatch, locking and unlocking batches with string-map
 * results, and registering a server, here without a security level.
 */
package se.tortevio.esl.security.accesscodeserver;

import java.util.List;
import java.util.Map;

import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.jpa.entity.EslAccessCode;

public interface AccessCodeServerService {

	List<EslAccessCode> getAccessCodes(EslBatch batch);

	Map<String, String> lockAccessCodes(EslBatch batch);

	Map<String, String> unlockAccessCodes(EslAccessCodeBatch batch);

	RegistrationStatus registerServer(String storeUuid, String storeName, String username, String password, String storeInfo);
}
