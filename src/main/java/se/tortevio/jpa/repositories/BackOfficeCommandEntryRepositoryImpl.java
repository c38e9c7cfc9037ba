/*
 * Implements the custom back-office entry queries with a container-injected EntityManager. One
 * method runs a named update on a single entry. The other finds SICs used more than once within a
 * command through native SQL, then resolves each one with a named query and merges the results
 * into a set.
 */
package se.tortevio.jpa.repositories;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

public class BackOfficeCommandEntryRepositoryImpl implements BackOfficeCommandEntryRepositoryCustom {

	private static final Logger log = LogManager.getLogger(BackOfficeCommandEntryRepositoryImpl.class);
	private EntityManager entityManager;

    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

	@Override
	public void setProcessed(BackOfficeCommandEntry entry) {
        // The named query receives only the entry id, so a single call touches one entry, unlike
        // the command-wide setProcessed of the repository interface.
        Query q = entityManager.createNamedQuery("BackOfficeQueries.setProcessed"); //$NON-NLS-1$
        q.setParameter("id", entry.getId()); //$NON-NLS-1$
        q.executeUpdate();
    }

	@Override
	public Collection<String> getDuplicatedSics(BackOfficeCommand updateRequest) {
        // UNION ALL stacks every SIC of the command's entries from the columns sic1, sic2 and sic3
        // and from backoffice_command_entry_sic, keeping repeats. Grouping then keeps SICs counted
        // more than once: X in one entry's sic1 and again in another entry's SIC table yields X.
        // count(sic) skips NULLs, so empty columns never count as duplicates.
        Query q = entityManager.createNativeQuery("SELECT sic FROM (" +
                "SELECT sic1 AS sic FROM backoffice_command_entry WHERE BACKOFFICE_COMMAND_ID=:id " +
                "UNION ALL " +
                "SELECT sic2 AS sic FROM backoffice_command_entry WHERE BACKOFFICE_COMMAND_ID=:id " +
                "UNION ALL " +
                "SELECT sic3 AS sic FROM backoffice_command_entry WHERE BACKOFFICE_COMMAND_ID=:id " +
                "UNION ALL " +
                "SELECT bces.sic AS sic FROM backoffice_command_entry_sic bces, backoffice_command_entry bce WHERE bces.BACKOFFICE_COMMAND_ENTRY_ID=bce.ID AND BACKOFFICE_COMMAND_ID=:id " +
                ") AS sics " +
                "GROUP BY sic " +
                "HAVING count(sic) > 1;"); //$NON-NLS-1$

        // This one call binds all four :id placeholders in the union.
        q.setParameter("id", updateRequest.getId()); //$NON-NLS-1$
        List<String> duplicateSics = q.getResultList();

        // Runs one named query per duplicate SIC and adds its results to a HashSet, so a value
        // returned for several SICs appears once and the result has no order.
        Set<String> addedItems = new HashSet<>();
        for(String sic : duplicateSics) {
            q = entityManager.createNamedQuery("BackOfficeQueries.findBySic"); //$NON-NLS-1$
            q.setParameter("id", updateRequest.getId());
            q.setParameter("sic", sic);
            log.debug("L90201 : Duplicated sic has been found {}", sic);
            List<String> resultList = q.getResultList();
            addedItems.addAll(resultList);
        }
        return addedItems;
	}

}
