/*
 * Jackson-mapped Lombok bean for the reply to a store-host rollback request; unknown JSON
 * properties are ignored on read, and setters return this for chaining.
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
public class StartStoreHostRollbackRequestResponse {

    private String storeHostUuid;
    /**
     * Primitive, so a reply without this property reads as false.
     */
    private boolean requestAccepted;
    private Set<String> unrollbackableStoreUuids;
    private Set<String> missingStoreUuids;
}
