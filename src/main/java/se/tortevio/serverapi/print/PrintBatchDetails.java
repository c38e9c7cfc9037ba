/*
 * Summary row built only through the all-args constructor, since Lombok generates no empty one
 * once @AllArgsConstructor is present.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.PrintState;

/**
 * Summary of a stored print batch: its model (0 when mixed), number of stickers and state.
 */
@Data
@AllArgsConstructor
public class PrintBatchDetails implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private int					batchId;
	private String				batchName;
	/**
	 * The Date is kept as passed and is mutable, so later changes by the caller show here.
	 */
	private Date				batchDate;
	private ConfigId			modelId;
	private int					numOfOverlays;
	private PrintState			printingStatus;
	private String				userID;
}
