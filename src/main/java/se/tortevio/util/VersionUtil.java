package se.tortevio.util;

import se.tortevio.basesupport.pojo.general.SystemVersion;

/**
 * The versions of the running server.
 */
public interface VersionUtil {

    /**
     * Server, Java and database versions.
     */
    SystemVersion getSystemVersion();
}
