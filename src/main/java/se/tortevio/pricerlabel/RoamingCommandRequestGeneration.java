/*
 * Builds PLFTRequest frames from a PLRequest, one method for roaming and one for ping.
 */
package se.tortevio.pricerlabel;

import se.tortevio.plframetransmission.request.PLFTRequest;

public interface RoamingCommandRequestGeneration {
    PLFTRequest generateRoamingPLFTRequest(final PLRequest requestForRoaming);

    PLFTRequest generatePingPLFTRequest(final PLRequest requestForPing);
}
