/*
 * Pairs a submission status with the request token that says where to fetch the result.
 */
package se.tortevio.esl.cloud;

import lombok.AllArgsConstructor;
import lombok.Data;

import se.tortevio.esl.cloud.entity.IrpsRequestToken;

@Data
@AllArgsConstructor
public class SubmitIrPositionResponse {

	public enum Status {
		OK, Failure, NoTransmissionNeccessary
	}

	private IrpsRequestToken token;
	private Status status;
}
