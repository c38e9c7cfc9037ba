package se.tortevio.plframetransmission;

import java.util.List;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Interface that exposes types and methods offered by the SubcellService that
 * are used internally in the server.
 * 
 */
public interface SubcellServiceInternal extends SubcellService,
        GeneratesDiagnosticsInfo {

    /**
     * Initialize the service
     * 
     * @throws InitializationException
     *             if initialization fails
     */
    public void initialize() throws InitializationException;

    /**
     * Returns the subcell with the provided unique id
     * 
     * @param id
     *            the unique id of the PLF subcell
     * @return the requested subcell
     * @throws NoSubcellFoundException
     *             if no subcell exists with the provided unique id
     */
    public Subcell getSubcell(String id) throws NoSubcellFoundException;

    /**
     * Adds a PLF Transmission Request to the servers local list of requests
     * 
     * @param request
     *            the request to be added
     * @throws TransmissionRequestAddException
     *             if the provided request is not accepted by the subcell
     */
    public void addPLFTRequest(PLFTRequest request)
            throws TransmissionRequestAddException;

    /**
     * Get all the subcells controlled by this server
     * 
     * @return a list consisting of all the subcells controlled by this server
     */
    public List<Subcell> getAllSubcells();

    /**
     * Get all the active subcells controlled by this server
     * 
     * @return a list consisting of the active subcells controlled by this
     *         server
     */
    public List<Subcell> getAllActiveSubcells();

    /**
     * Disables the subcell with the provided id.
     * Affects all requests running on that subcell and reroutes them.
     * 
     * @param id
     *            the unique id of a subcell controlled by this server
     * @throws NoSubcellFoundException
     *             if the subcell does not exist
     * @throws TransmissionRequestAddException
     *             if this subcell is disabled and the request is transferred to
     *             another subcell in which a request could not be scheduled
     */
    public void disableSubcell(String id) throws NoSubcellFoundException,
            TransmissionRequestAddException;

    /**
     * Enables the subcell with the provided id
     * 
     * @param id
     *            the unique id of a subcell controlled by this server
     * @throws NoSubcellFoundException
     *             if the subcell does not exist
     */
    public void enableSubcell(String id) throws NoSubcellFoundException;

    /**
     * Acquire the lock for the subcell controller
     */
    public void lock();

    /**
     * Releases the lock for the subcell controller
     */
    public void unlock();

    /**
     * Get all the subcells currently running on any of the specified channels
     * 
     * @param channels
     *            the channels to query
     * @return a list of all affected subcells
     */
    public List<Subcell> getAllSubcells(String channels);

    /**
     * Get all the subcells currently running on the basestation
     * 
     * @param basestation
     *            the basestation to query
     * @return a list of all subcells running on this basestation
     */
    public List<Subcell> getAllSubcells(Basestation basestation);

    /**
     * Returns whether the specified subcell exists in the scheduler
     * 
     * @param id
     *            the id of the subcell to query for
     * @return true if a subcell with the provided id is controlled by this
     *         server, false otherwise
     */
    public boolean doesSubcellExist(String id);

    /**
     * Get the back office subcell
     * 
     * @return the back office subcell controlled by this server
     */
    public Subcell getBackOfficeSubcell();

    /**
     * Get all the subcells controlled by this server that are enabled
     * 
     * @return a list consisting of all the subcells controlled by the server
     *         and is reported to be working
     */
    public List<Subcell> getAllEnabledSubcells();

    /**
     * Get all the subcells controlled by this server that are disabled
     * 
     * @return a list consisting of all the subcells controlled by the server
     *         and is reported to be disabled
     */
    public List<Subcell> getDisabledSubcells();

    /**
     * Get the calculated maximum transmission time for the subcell
     * 
     * @param id
     *            the id of the wanted subcell
     * @return the calculated maximum transmission time for the subcell
     * @throws NoSubcellFoundException
     *             if the subcell does not exist
     */
    public long getSubcellTransmissionTime(String id)
            throws NoSubcellFoundException;

    /**
     * Update the server statistics
     */
    public void updateServerStatistics();

    /**
     * Ages every request directed to the provided basestation
     * 
     * @param basestation
     *            the basestation to be aged
     */
    public void ageAllRequestsForBasestation(Basestation basestation);

    /**
     * Checks if any subcell controlled by this service is managed by the
     * provided basestation
     * 
     * @param basestation
     *            the basestation to check
     * @return true if the basestation is connected to a subcell controlled by
     *         this service, false otherwise
     */
    public boolean containsSubcell(Basestation basestation);
}
