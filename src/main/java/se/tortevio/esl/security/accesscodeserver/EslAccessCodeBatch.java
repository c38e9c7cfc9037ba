package se.tortevio.esl.security.accesscodeserver;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.jpa.entity.EslAccessCode;

/**
 *	This handles an entity of ESL access codes to send to
 *  secure server to unlock them.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class EslAccessCodeBatch
{
	/**
	 * Sent as JSON fields storeId and eslAccessCodes to unlockBatch.
	 */
	private String storeId;
	private Iterable<EslAccessCode> eslAccessCodes;
}
