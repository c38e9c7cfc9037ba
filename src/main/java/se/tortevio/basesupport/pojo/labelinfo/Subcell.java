/*
 * Wraps a subcell id string, with Lombok accessors and value equality.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The id of a subcell.
 */
@Data
@AllArgsConstructor
public class Subcell implements Serializable {

    private static final long serialVersionUID = 1L;

    private String subcell;
}
