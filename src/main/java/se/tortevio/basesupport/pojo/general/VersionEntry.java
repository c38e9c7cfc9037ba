/*
 * Serializable Lombok bean pairing a module name with its version string.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The version of one module.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VersionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String module;
    private String version;

    /**
     * The module under the name the public API copies it by.
     */
    public String getName() {
        return module;
    }
}
