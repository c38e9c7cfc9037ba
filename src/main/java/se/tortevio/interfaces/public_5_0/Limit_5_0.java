/*
 * Range argument of getESLs, getItemRange and getAllLinks. new Limit_5_0(100, 50) asks for 50
 * results starting at index 100, because the constructor takes firstElement, then
 * numberOfElements.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A range of results: the index of the first element and the number of elements, in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Limit_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int firstElement;
    private int numberOfElements;
}
