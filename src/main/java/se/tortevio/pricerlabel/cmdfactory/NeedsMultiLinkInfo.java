package se.tortevio.pricerlabel.cmdfactory;

import se.tortevio.pricerlabel.MultiLink;

/**
 * Receives the stored multilink; inject fails the label if none exists.
 */
public interface NeedsMultiLinkInfo {

    /**
     * Sets the multilink needed by this command. </br>
     * 
     * @param link the relevant multilink for this ESL
     */
    void setMultiLink(MultiLink link);
    
}
