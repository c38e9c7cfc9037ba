/*
 * Declares server registration alone, with the same parameters and RegistrationStatus result as
 * AccessCodeService.
 */
package se.tortevio.esl.security;

import se.tortevio.commons.enums.RegistrationStatus;

public interface EslSecurityService {

	RegistrationStatus registerServer(String storeUuid, String storeName, String username, String password, int securityLevel, String storeInfo);
}
