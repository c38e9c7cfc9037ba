/*
 * Sent to savePrintBatch or print and returned by getPrintBatch and getAllPrintBatches. batchId is
 * a primitive int, so an unset id reads 0; requests holds the PrintRequest_5_0 entries.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A batch of sticker print requests in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrintBatch_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int batchId;
    private String batchName;
    private String userID;
    private List<PrintRequest_5_0> requests;
}
