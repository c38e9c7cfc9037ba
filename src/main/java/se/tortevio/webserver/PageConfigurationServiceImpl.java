/*
 * Reads and replaces the stored configuration entries of one page through a DAO, turning entities
 * into remote objects on read and building entities from the given objects on save. Reads release
 * the entity manager in a finally block, whether or not the query succeeds. Saves run inside a
 * transaction that deletes the page's rows before merging the new list, so a save replaces the
 * page's entries rather than adding to them.
 */
package se.tortevio.webserver;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.Remotable;
import se.tortevio.commons.web.PageConfiguration;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.PageConfigurationDAO;

@Service("PageConfigurationServie")
public class PageConfigurationServiceImpl extends TransactionBaseImpl implements PageConfigurationServiceInternal {

	private static final Logger log = LogManager.getLogger(PageConfigurationServiceImpl.class);

	@Override
	public List<? extends PageConfiguration> getPageConfiguration(String pageName) {
		try {
			PageConfigurationDAO dao = new PageConfigurationDAO();
			return dao.getByPage(pageName).stream().map(p -> p.getRemoteObject()).collect(Collectors.toList());
		} finally {
			releaseEntityManager();
		}
	}

	@Override
	public void savePageConfiguration(String pageName,
			List<? extends PageConfiguration> updatedPageConfiguration) {
		requireTransaction();
		try {
			PageConfigurationDAO dao = new PageConfigurationDAO();
			// Deleting first makes the given list the page's whole configuration, so an empty list
			// leaves the page with no entries.
			dao.deleteAllByPage(pageName);
			for (PageConfiguration uc : updatedPageConfiguration) {
				dao.merge(new se.tortevio.jpa.entity.PageConfiguration(uc));
			}
		} catch (Exception e) {
			log.debug("D70093 : Page configuration save failed", e);
			// Any failure, including one in the delete, is rolled back so the page is not left
			// half-replaced, and is rethrown as an unchecked exception.
			rollbackTransaction();
			throw new RuntimeException("Page configuration save failed", e);
		} finally {
			endTransaction();
		}
		
	}

}
