/*
 * One key and value pair, read as a list by getGlobalParameters and written back by
 * setGlobalParameter or setGlobalParameters. The constructor takes key, then value.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A global parameter as a key and value pair in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GlobalParameter_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;
}
