/*
 * Response data that records only the response it belongs to and adds nothing further; its text
 * form embeds that response's own text.
 */
package se.tortevio.plframetransmission.response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PLFTResponseDataPoster implements PLFTResponseData {
    private static final Logger log = LogManager.getLogger(PLFTResponseDataPoster.class);
    protected final PLFTResponse plftResponse;

    public PLFTResponseDataPoster(PLFTResponse plftResponse) {
        this.plftResponse = plftResponse;
    }

    @Override
    public String toString() {
        return "PLFTResponseDataPoster(plftResponse=" + this.getPlftResponse() + ")";
    }

    public PLFTResponse getPlftResponse() {
        return this.plftResponse;
    }
}
