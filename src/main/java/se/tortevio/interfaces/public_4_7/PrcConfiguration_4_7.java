/*
 * Serializable Lombok bean of three strings; the all-arguments constructor takes name, description
 * and type in that order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A PRC configuration: name, description and type, in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrcConfiguration_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String type;
}
