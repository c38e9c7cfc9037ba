/*
 * Serializable Lombok bean for paging a list: firstElement 20 with numberOfElements 10 asks for
 * ten elements counted from index 20.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Paging of a list: the index of the first element and the number of elements.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Limit implements Serializable {

    private static final long serialVersionUID = 1L;

    private int firstElement;
    private int numberOfElements;
}
