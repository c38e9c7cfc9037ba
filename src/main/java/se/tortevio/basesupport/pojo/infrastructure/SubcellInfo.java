/*
 * Serializable subcell description holding its id, transceiver set, back-office flag, state and
 * alias, with Lombok accessors and unknown JSON properties ignored. Instances sort by subcell id,
 * and the base station name comes from that id.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.commons.enums.SubcellState;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubcellInfo implements Comparable<SubcellInfo>, Serializable{
	private String subcellID;
	private Set<TrxProperties> trxSet;
	private boolean backOffice;
	private SubcellState mode;
	private String subcellAlias;

	@ConstructorProperties({ "subcellID", "trxSet", "backOffice", "mode", "subcellAlias" })
	public SubcellInfo(String subcellID, Set<TrxProperties> trxSet, boolean backOffice, SubcellState mode,
			String subcellAlias) {
		this.subcellID = subcellID;
		this.trxSet = trxSet;
		this.backOffice = backOffice;
		this.mode = mode;
		this.subcellAlias = subcellAlias;
	}

	@Override
	public int compareTo(SubcellInfo o) {
		// Orders by subcellID alone; a null id on either side throws NullPointerException.
		return subcellID.compareTo(o.getSubcellID());
	}
	
	/**
	 * Drops the last two characters, so "BS0107" yields "BS01"; ids shorter than two characters
	 * throw StringIndexOutOfBoundsException.
	 */
	public String getBSName(){
		return subcellID.substring(0,subcellID.length()-2);
	}
}
