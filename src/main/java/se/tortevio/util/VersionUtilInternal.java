package se.tortevio.util;

import java.util.List;

import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.server.VersionInfo;

/**
 * In VersionUtilImpl, both jar-version methods return the same list, and getVersionAndBuildNumber
 * reports only "Version" and "Build-Number".
 */
public interface VersionUtilInternal extends VersionUtil{
    /**
     * Get all versions
     *
     * @return the versions
     */
    VersionInfo getVersionInfo();

    /**
     * Get all versions and build number
     *
     * @return the versions and build number
     */
    VersionInfo getVersionAndBuildNumber();

    /**
     * Gets the server jar versions.
     *
     * @return the server jar versions
     */
    public List<VersionEntry> getServerJarVersions();

    /**
     * Gets the servers jar versions with build number
     */
    public List<VersionEntry> getServerJarVersionsWithBuildNumber();
}
