/*
 * Returned by getSystemVersion as six strings, each null unless set. It is separate from the
 * per-module VersionEntry_5_0 list that getServerJarVersions returns.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Server, Java and database versions in the 5.0 API, copied from the internal SystemVersion.
 */
@Data
@NoArgsConstructor
public class SystemVersion_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String revision;
    private String versionTitle;
    private String javaVersion;
    private String dbVersion;
    private String buildNumber;
}
