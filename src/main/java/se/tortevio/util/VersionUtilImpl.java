/*
 * Gathers version information for display. The database version comes from JDBC metadata on a
 * connection taken from the factory, and the Java version from the running JVM. Server version and
 * build number come from VersionParser, and jar versions from JarVersionParser. getVersionInfo and
 * getSystemVersion each open and free their own connection.
 */
package se.tortevio.util;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.SystemVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.server.VersionInfo;

@Service("VersionUtil")
public class VersionUtilImpl implements VersionUtilInternal {

    private final IDBFactory dbFactory;

    @Autowired
    public VersionUtilImpl(IDBFactory idbFactory) {
        this.dbFactory = idbFactory;
    }

    public VersionInfo getVersionInfo() {
        Map<String, String> versionMap = new HashMap<String, String>(); 
        // The database version is stored under the key "MySQL", whatever product the connection
        // reports.
        versionMap.put("MySQL", getDbVersion(dbFactory));
        versionMap.put("Java", getJavaVersion());
        return new VersionInfo(versionMap);
    }
    /**
     * Only version and build number are used here, yet getSystemVersion also queries the database
     * for its version.
     */
    public VersionInfo getVersionAndBuildNumber() {
    	Map<String, String> versionMap = new HashMap<String, String>();
    	SystemVersion systemVersion = getSystemVersion();
		versionMap.put("Version", systemVersion.getVersion());
    	versionMap.put("Build-Number",systemVersion.getBuildNumber());
    	return new VersionInfo(versionMap);
    }
    
    public SystemVersion getSystemVersion() {
        ServerVersion serverVersion = VersionParser.getServerVersion();
        return new SystemVersion(serverVersion.getVersion(), serverVersion.getRevision(),
                serverVersion.getVersionTitle(), getJavaVersion(), getDbVersion(dbFactory),serverVersion.getBuildNumber());
    }

    @Override
    public List<VersionEntry> getServerJarVersionsWithBuildNumber() {
        // Both jar version methods return the same JarVersionParser result.
        return JarVersionParser.getVersions();
    }

    @Override
    public List<VersionEntry> getServerJarVersions() {
        return JarVersionParser.getVersions();
    }

    /**
     * A SQLException yields "Unknown Version" instead of failing; other exceptions propagate after
     * the finally block.
     */
    private static String getDbVersion(IDBFactory dbFactory) {
        String databaseVersion;
        IConnection oConnection = null;
        try {
            oConnection = dbFactory.createConnection();
            DatabaseMetaData dmd = oConnection.getMetaData();
            databaseVersion  = dmd.getDatabaseProductVersion();
        } catch (SQLException e) {
            databaseVersion  = "Unknown Version";
        } finally
        {
            // The connection is freed even on failure; if createConnection itself threw,
            // oConnection is still null when passed here.
            dbFactory.freeConnection(oConnection);
        }

        return databaseVersion;
    }

    private static String getJavaVersion() {
        // Reports the version of the JVM running the server.
        return System.getProperty("java.version");
    }


}
