/*
 * One label model with its flags and type list, returned by getEslModels. The all-args constructor
 * follows field order from id to eslTypes, so reordering the fields silently swaps arguments of
 * the same type.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A label model with its connected label types in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLModel_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private boolean defaultModel;
    private boolean disabled;
    private boolean multiItem;
    private int itemPositions;
    private boolean overlay;
    private List<ESLType_5_0> eslTypes;
}
