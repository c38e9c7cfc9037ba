/*
 * Serializable Lombok pair; for example, new Limit_4_7(100, 50) selects the fifty elements with
 * indexes 100 to 149.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A range of results: the index of the first element and the number of elements, in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Limit_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int firstElement;
    private int numberOfElements;
}
