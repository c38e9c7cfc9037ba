/*
 * Binds the generic DAO base to BasestationTypeEnt and sends getAll through that entity's find-all
 * query.
 */
package se.tortevio.jpa.dao.infra;

import java.util.List;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.jpa.PricerDAOBase;

public class BasestationTypeDAO extends PricerDAOBase<BasestationTypeEnt>
{
    public BasestationTypeDAO()
    {
        super(BasestationTypeEnt.class);
    }

    /**
     * Overridden so listing goes through the named query BasestationTypeEnt.QUERY_FIND_ALL_TYPES.
     */
    @Override
    public List<BasestationTypeEnt> getAll()
    {
        return getAll(BasestationTypeEnt.QUERY_FIND_ALL_TYPES);
    }
}
