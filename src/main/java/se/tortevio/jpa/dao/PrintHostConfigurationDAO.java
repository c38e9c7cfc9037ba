/*
 * Spring repository for PrintHostConfiguration that adds a bulk removal of every host row to the
 * inherited operations.
 */
package se.tortevio.jpa.dao;

import org.springframework.stereotype.Repository;

import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.PrintHostConfiguration;

@Repository("PrintHostConfigurationDAO")
public class PrintHostConfigurationDAO extends PricerSpringDAOBase<PrintHostConfiguration> {

	public PrintHostConfigurationDAO() {
		super(PrintHostConfiguration.class);
	}

	/**
	 * A bulk delete: it skips the persistence context and needs an active transaction.
	 */
	public void deleteAll() {
		// The count of deleted rows that executeUpdate returns is discarded, so callers cannot
		// tell how many rows went.
		getEntityManager().createNamedQuery("PrintConfigurationQueries.DeleteAllHosts").executeUpdate();
	}
}
