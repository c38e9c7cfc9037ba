/*
 * Serializable Lombok bean whose all-arguments constructor takes the eight fields in declared
 * order, ending with the list of types.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A label model with its connected label types in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLModel_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private boolean defaultModel;
    private boolean disabled;
    private boolean multiItem;
    private int itemPositions;
    private boolean overlay;
    /**
     * Holds ESLType_4_7 objects, which are serialized along with the model.
     */
    private List<ESLType_4_7> eslTypes;
}
