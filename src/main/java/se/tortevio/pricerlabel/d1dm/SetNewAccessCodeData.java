package se.tortevio.pricerlabel.d1dm;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;

/**
 * Command data used for setting a new access code.
 */

@Data
public class SetNewAccessCodeData extends PLRequestTypeDataNoOp {
	private final int newAccessCode;
	/**
	 * May be null. A null value is skipped when building candidate codes.
	 */
	private final Integer oldAccessCode;
	/**
	 * Null means no follow-up command is queued after the code is verified.
	 */
	private final PLRequestType nextCommandType; //Allow for updating Label and applying next command

	/**
	 * @param newAccessCode
	 * @param oldAccessCode
	 * @param nextCommandType
	 */
	@ConstructorProperties({ "newAccessCode", "oldAccessCode", "nextCommandType" })
	public SetNewAccessCodeData(int newAccessCode, Integer oldAccessCode, PLRequestType nextCommandType) {
		this.newAccessCode = newAccessCode;
		this.oldAccessCode = oldAccessCode;
		this.nextCommandType = nextCommandType;
	}
}
