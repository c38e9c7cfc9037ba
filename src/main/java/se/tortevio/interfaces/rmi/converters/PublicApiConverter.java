/*
 * Marks converters by the API generation they serve; Version lists the releases oldest first, so
 * its ordinal and compareTo follow release order.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

/**
 * A converter between internal beans and the public classes of one API version.
 */
public interface PublicApiConverter extends Converter {

    /**
     * The public API version whose classes a converter produces or reads.
     */
    enum Version {
        R4_7,
        R5_0
    }
}
