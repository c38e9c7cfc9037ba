package se.tortevio.jpa.dao.infra;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.exception.PricerMultipleResultException;
import se.tortevio.jpa.exception.PricerNoResultException;

/**
 * Encapsulates access to persistent access to Transceiver objects.
 *
 */
public class InfraTransceiverDAO extends PricerDAOBase<Transceiver>
{

    private static final Logger log = LogManager.getLogger(InfraTransceiverDAO.class);

    /**
     * Constructor. Type is set to Transceiver.class
     */
    public InfraTransceiverDAO()
    {
        super(Transceiver.class);
     }

    /**
     * Gets all transceivers connected to the base station with a given bsName.
     * Note that if there are no transceivers found an empty list will be returned.
     *
     * @param bsName
     *            name of base station
     * @return list of transceivers connected to the given base station.
     */
    public List<Transceiver> getAllforBS(String bsName)
    {
        return getAll("TransceiverQueries.FindAllForBs", "bsName", bsName);
    }

    /**
     * Gets a transceiver, given its marked hardware ID as printed on device.
     *
     * @param hardwareID the transceiver's marked hardware id, not technical UNID.
     * @return the transceiver or null.
     */
    public Transceiver getTrxByHwId(String hardwareID)
    {
        // No match and more than one match both end in the same error log and a null return, so
        // callers cannot tell the two apart.
        try
        {
            return getSingleResult("TransceiverQueries.FindByHwid", "hwid", hardwareID);
        } catch (PricerNoResultException | PricerMultipleResultException ex)
        {
            log.error("L52130 : failed to get transceiver.", ex);
            /*
             * Maybe we should throw an exception, but for the context, (initial request for a TRX, we could expect no to
             * be it. We just squalk with an error and return null.
             */
            return null;
        }
    }

    /**
     * Gets a transceiver, given an address. The hardware address transceivers is composed of the base station
     * communications port that they are attached and the transceivers cable index on that port.
     *
     * @param bsName name of the base station.
     * @param portNumber the number of the base station comms port.
     * @param cableIndex number of the cable index on the port.
     * @return the transceiver or null.
     */
    public Transceiver getTrxByAddress(String bsName, byte portNumber, byte cableIndex)
    {
        try
        {
            // Names and values are paired by index and must match the named query's parameters;
            // portNumber and cableIndex are bound as boxed Byte values. Failures follow the same
            // null-return rule as getTrxByHwId, with a different log code.
            return getSingleResult("TransceiverQueries.FindByAddress", new String[]{"bsName", "portNum", "cableIndex"},
                    new Object[]{bsName, portNumber, cableIndex});
        } catch (PricerNoResultException | PricerMultipleResultException ex)
        {
            log.error("L52131 : failed to get transceiver.", ex);
            /*
             * Maybe we should throw an exception, but for the context, (initial request for a TRX, we could expect no to
             * be it. We just squalk with an error and return null.
             */
            return null;
        }
    }

    /**
     * Push any outstanding database data operations through to the DB.
     */
    public void flush() 
    {
        // Sends pending inserts, updates and deletes to the database without committing, so
        // constraint errors show up here rather than at commit.
        getEntityManager().flush();
    }

}
