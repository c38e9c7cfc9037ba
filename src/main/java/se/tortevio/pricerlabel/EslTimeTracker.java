/*
 * Records per-label transmission statistics when a request is issued and when its response
 * arrives.
 */
package se.tortevio.pricerlabel;

import se.tortevio.plframetransmission.response.PLFTResponse;

public interface EslTimeTracker {

    void trackOnRequest(PricerLabel pricerLabel, PLRequest plRequest);

    void trackOnResponse(PricerLabel pricerLabel, PLFTResponse plftResponse);

}
