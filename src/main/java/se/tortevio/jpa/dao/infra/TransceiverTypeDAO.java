/*
 * Binds the generic DAO base to TransceiverType and adds nothing of its own.
 */
package se.tortevio.jpa.dao.infra;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.infra.TransceiverType;

/**
 * Transceiver types, found by article number.
 */
public class TransceiverTypeDAO extends PricerDAOBase<TransceiverType>
{
    public TransceiverTypeDAO()
    {
        super(TransceiverType.class);
    }
}
