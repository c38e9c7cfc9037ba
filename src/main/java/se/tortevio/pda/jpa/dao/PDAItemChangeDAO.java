/*
 * DAO for PDAItemChange rows; passes the entity class to PricerDAOBase.
 */
package se.tortevio.pda.jpa.dao;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.pda.jpa.entity.PDAItemChange;

public class PDAItemChangeDAO extends PricerDAOBase<PDAItemChange> {
	public PDAItemChangeDAO() {
		super(PDAItemChange.class);
	}
}
