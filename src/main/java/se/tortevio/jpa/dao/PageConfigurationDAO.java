/*
 * Loads and deletes PageConfiguration rows for one page name through named queries bound on the
 * pageName parameter.
 */
package se.tortevio.jpa.dao;

import java.util.List;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.PageConfiguration;

public class PageConfigurationDAO extends PricerDAOBase<PageConfiguration>{

	public PageConfigurationDAO() {
		super(PageConfiguration.class);
	}

	public List<PageConfiguration> getByPage(String pageName){
		return getAll("WebConfigurationQueries.FindConfigurationByPage", "pageName", pageName);
	}
	
	public void deleteAllByPage(String pageName){
		// A bulk delete runs directly in the database, so it skips entities already loaded and
		// needs an active transaction from the caller.
		getEntityManager().createNamedQuery("WebConfigurationQueries.DeleteByPage").setParameter("pageName", pageName).executeUpdate();
	}
}
