package se.tortevio.esl.security.accesscodeserver;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *	This handles an object with a store id and a
 *  list of esl id barcodes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EslBatch
{
	/**
	 * Sent as JSON fields storeId and barcodes to getBatch and lockBatch.
	 */
	private String storeId;
	private Iterable<String> barcodes;
}
