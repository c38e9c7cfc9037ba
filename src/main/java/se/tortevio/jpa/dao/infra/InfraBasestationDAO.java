/*
 * Binds the generic DAO base to Basestation and adds nothing of its own; unlike the Spring DAOs it
 * has no @Repository annotation.
 */
package se.tortevio.jpa.dao.infra;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Encapsulates persistent access to Basestation objects, found by base station name.
 */
public class InfraBasestationDAO extends PricerDAOBase<Basestation>
{
    public InfraBasestationDAO()
    {
        super(Basestation.class);
    }
}
