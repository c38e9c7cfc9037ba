/*
 * Serializable Lombok bean for the server version, as VersionParser fills it from the manifest.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The version of the installed server, as its jar manifest gives it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String revision;
    private String versionTitle;
    private String buildNumber;

    @Override
    public String toString() {
        // Title "T", version "V", revision "R" and build "B" give "T V (revision R, build B)";
        // null fields print as "null".
        return versionTitle + " " + version + " (revision " + revision + ", build " + buildNumber + ")";
    }
}
