/*
 * Holds, for a roam request, the request type that was NACKed; RoamingCommandD1DM reads it.
 */
package se.tortevio.pricerlabel.d1dm;

import lombok.Data;

import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;

@Data
public class RoamCommandData extends PLRequestTypeDataNoOp {
	private final PLRequestType nackedCommand;

}
