/*
 * Holds the mutable list of subcells still to be pinged during an unlink subcell search; the list
 * is handed over without copying and shrunk in place by its consumer.
 */
package se.tortevio.pricerlabel.d1dm;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;

@EqualsAndHashCode
@ToString
@Getter
public class UnlinkCommandD1DMData extends PLRequestTypeDataNoOp {
	/**
	 * The reference is final, but the list's entries change.
	 */
	private final List<Subcell> allSubcellsPerType;

	@ConstructorProperties("allSubcellsPerType")
	public UnlinkCommandD1DMData(List<Subcell> allSubcellsPerType) {
		this.allSubcellsPerType = allSubcellsPerType;
	}
}
