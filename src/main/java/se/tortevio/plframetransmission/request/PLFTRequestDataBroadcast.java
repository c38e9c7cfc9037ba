/*
 * Broadcast request data that adds no behaviour to PLFTRequestDataD1; its constructor only passes
 * the request on to the superclass.
 */
package se.tortevio.plframetransmission.request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Request data for broadcast requests.
 */
public class PLFTRequestDataBroadcast extends PLFTRequestDataD1 {

    private static final Logger log = LogManager.getLogger(PLFTRequestDataBroadcast.class);



    public PLFTRequestDataBroadcast(PLFTRequest request) {
        super(request);
    }

}
