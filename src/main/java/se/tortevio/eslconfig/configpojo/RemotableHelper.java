/*
 * Static helpers for remote entry builders; getConfigId lets a builder pass an optional reference
 * without its own null check.
 */
package se.tortevio.eslconfig.configpojo;

import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.Idable;

/**
 * Helpers for building remote entries.
 */
public final class RemotableHelper {

    private RemotableHelper() {
    }

    /**
     * The id of a referenced object, or null when there is none.
     */
    public static ConfigId getConfigId(Idable idable) {
        return idable == null ? null : idable.getId();
    }
}
