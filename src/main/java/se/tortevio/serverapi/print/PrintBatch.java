/*
 * Batch together with its requests; Lombok provides full and empty constructors plus accessors.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named batch of print requests, and the print host, printer and start position on the sticker
 * sheet to print it with. A batch id of 0 means the batch is not saved yet.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrintBatch implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private int					batchId;
	private String				batchName;
	private String				hostName;
	private String				printerName;
	private int					startPosition;
	private String				userID;
	private List<PrintRequest>	requests;

	public PrintBatch(String batchName, String hostName, String printerName, int startPosition, String userID)
	{
		// Starts a new, unsaved batch: the id is 0 and requests stays null, not an empty list,
		// until it is set.
		this(0, batchName, hostName, printerName, startPosition, userID, null);
	}
}
