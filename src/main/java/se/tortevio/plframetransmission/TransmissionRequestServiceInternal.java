package se.tortevio.plframetransmission;

import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.roam.IRoamArbitrator;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Internal side of the transmission request service, adding the queueing and response operations
 * that the public interface does not expose.
 */
public interface TransmissionRequestServiceInternal extends TransmissionRequestService {

    void init();

    /**
     * Registers a roaming request. Throws TransmissionRequestAddException if the request cannot be
     * added.
     */
    void registerRoamRequest(PLFTRequest tRequest) throws TransmissionRequestAddException;

    /**
     * Returns the PLFT request re-transmission arbitrator for roaming requests.
     *
     * @return
     */
    IRoamArbitrator getRoamArbitrator();

    /**
     * Adds a PLFT request for first transmission.
     *
     * @param tRequest
     */
    void addForTransmission(PLFTRequest tRequest) throws TransmissionRequestAddException;

    /**
     * Adds a PLFT request for re-transmission
     *
     * @param tRequest
     */
    void addForRetransmission(PLFTRequest tRequest) throws TransmissionRequestAddException;

    /**
     * Adds a PLFT requests that should be removed from the priority queue. Typically a PLFTRequest
     * that has expired.
     *
     * @param tRequest PLFT that has expired
     */
    void plftDiscarded(PLFTRequest tRequest) throws TransmissionRequestAddException;

    /**
     * Passes a response for a PLFT request back out of the service.
     */
    void sendResponse(PLFTResponse response);
}
