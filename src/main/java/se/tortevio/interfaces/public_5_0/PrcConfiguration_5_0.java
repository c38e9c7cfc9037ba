/*
 * Listed by getPrcConfigurations and passed to generatePrc. The related calls getPrcStatus and
 * getPrcFile take a file name, not this bean.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A PRC configuration: name, description and type, in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrcConfiguration_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String type;
}
