/*
 * Page argument of getPickLists and getTaskToLightLists; new Page_5_0(2, 20) is the third page of
 * twenty.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A page of results: page number (from 0) and page size.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Page_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int page;
    private int size;
}
