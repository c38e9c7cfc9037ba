/*
 * Jackson-mapped Lombok bean for the reply to a store-host upgrade request, shaped like the
 * rollback reply but reporting unknown rather than unrollbackable store ids.
 */
package se.tortevio.centralmanager.api.internal.upgrade.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class StartStoreHostUpgradeRequestResponse {

    private String storeHostUuid;
    private boolean requestAccepted;
    private Set<String> unknownStoreUuids;
    /**
     * Stays null, not empty, when the JSON omits it.
     */
    private Set<String> missingStoreUuids;
}
