/*
 * Deletes a back-office command together with its entries and their SIC rows.
 */
package se.tortevio.jpa.repositories;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public class BackOfficeCommandRepositoryImpl implements BackOfficeCommandRepositoryCustom {

    private EntityManager entityManager;

    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public void deleteCascade(BackOfficeCommand backOfficeCommand) {
        // Clearing detaches every managed entity and drops unflushed changes, so the later find
        // reads the command fresh instead of returning a cached copy that still references the
        // deleted entries.
        entityManager.clear();
        // Deletes go child first: SIC rows of the command's entries, then the entries, then the
        // command itself.
        entityManager.createNativeQuery("DELETE bces FROM backoffice_command_entry_sic bces," +
                " backoffice_command_entry bce WHERE bce.BACKOFFICE_COMMAND_ID=:id AND " +
                "bces.BACKOFFICE_COMMAND_ENTRY_ID=bce.ID").setParameter("id", backOfficeCommand.getId())
        .executeUpdate();

        entityManager.createNativeQuery("DELETE bce FROM backoffice_command_entry bce" +
                " WHERE bce.BACKOFFICE_COMMAND_ID=:id").setParameter("id", backOfficeCommand.getId())
        .executeUpdate();
        // The caller's instance is detached after clear, and remove needs a managed entity, so the
        // command is loaded again by id.
        backOfficeCommand = entityManager.find(BackOfficeCommand.class, backOfficeCommand.getId());
        entityManager.remove(backOfficeCommand);
    }

}
