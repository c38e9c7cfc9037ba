/*
 * Serializable Lombok bean; the all-arguments constructor takes batchId, batchName, userID and the
 * request list in that order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A batch of sticker print requests in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrintBatch_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int batchId;
    private String batchName;
    private String userID;
    /**
     * Each PrintRequest_4_7 names an item, a model and a number of copies.
     */
    private List<PrintRequest_4_7> requests;
}
