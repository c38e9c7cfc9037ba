/*
 * Serializable Lombok bean for the server version fields, plus the Java and database versions.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Versions of the server, Java and the database.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String revision;
    private String versionTitle;
    private String javaVersion;
    private String dbVersion;
    private String buildNumber;
}
