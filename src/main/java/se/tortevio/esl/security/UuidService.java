/*
 * Contract for creating a store UUID and deciding whether an existing one is acceptable.
 */
package se.tortevio.esl.security;

import java.util.UUID;

public interface UuidService {
    UUID generateStoreUuid();

    boolean validateUUID(final UUID storeUuid);

}
