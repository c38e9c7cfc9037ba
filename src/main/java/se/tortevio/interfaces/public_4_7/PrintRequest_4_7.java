/*
 * Serializable Lombok bean; the all-arguments constructor takes itemId, modelId and numOfCopies in
 * that order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * One sticker print request: item, label model id and number of copies, in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrintRequest_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private int modelId;
    private int numOfCopies;
}
