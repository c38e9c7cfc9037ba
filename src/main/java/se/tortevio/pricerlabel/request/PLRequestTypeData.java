package se.tortevio.pricerlabel.request;

import se.tortevio.pricerlabel.PLRequest;

/**
 * Base interface for pl cmd specific data.
 */
public interface PLRequestTypeData {
    /**
     * Implementations receive the request when the connection is made.
     */
    void connectionMade(PLRequest plUnlinkRequest);
}
