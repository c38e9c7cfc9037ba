/*
 * Holds one module name and its version string as a serializable bean, with Lombok accessors,
 * equality on both fields and a no-args constructor.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The version of one server component in the 4.7 API, copied from the internal VersionEntry.
 */
@Data
@NoArgsConstructor
public class VersionEntry_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String module;
    private String version;
}
