/*
 * One module and version pair from getServerJarVersions; equality and hashCode cover both strings,
 * nulls included.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The version of one server component in the 5.0 API, copied from the internal VersionEntry.
 */
@Data
@NoArgsConstructor
public class VersionEntry_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String module;
    private String version;
}
