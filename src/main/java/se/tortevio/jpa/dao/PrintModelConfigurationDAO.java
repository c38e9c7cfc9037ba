/*
 * Spring repository for PrintModelConfiguration that adds a bulk removal of every model row to the
 * inherited operations.
 */
package se.tortevio.jpa.dao;

import org.springframework.stereotype.Repository;

import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.PrintModelConfiguration;

@Repository("PrintModelConfigurationDAO")
public class PrintModelConfigurationDAO extends PricerSpringDAOBase<PrintModelConfiguration> {

	public PrintModelConfigurationDAO() {
		super(PrintModelConfiguration.class);
	}

	/**
	 * A bulk delete: it skips the persistence context and needs an active transaction.
	 */
	public void deleteAll() {
		// The count of deleted rows that executeUpdate returns is discarded, so callers cannot
		// tell how many rows went.
		getEntityManager().createNamedQuery("PrintConfigurationQueries.DeleteAllModels").executeUpdate();
	}
}
