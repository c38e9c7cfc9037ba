/*
 * Serializable Lombok pair with both constructors; the all-arguments one takes key first, then
 * value, both as plain strings.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A global parameter as a key and value pair in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GlobalParameter_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;
}
