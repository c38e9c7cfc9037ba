/*
 * DAO for PDAConfiguration rows; passes the entity class to PricerDAOBase.
 */
package se.tortevio.pda.jpa.dao;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.pda.jpa.entity.PDAConfiguration;

public class PDAConfigurationDAO extends PricerDAOBase<PDAConfiguration> {
	public PDAConfigurationDAO() {
		super(PDAConfiguration.class);
	}
}
