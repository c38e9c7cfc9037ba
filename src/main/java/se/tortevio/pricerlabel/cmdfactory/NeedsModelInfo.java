package se.tortevio.pricerlabel.cmdfactory;

import se.tortevio.eslconfig.configpojo.ESLModel;

/**
 * The model comes from the request's modelId if set, otherwise from the stored link.
 */
public interface NeedsModelInfo {

    /**
     * Sets the ESL Model needed by this command. </br>
     * 
     * @param model the relevant model for this ESL
     */
    void setEslModel(ESLModel model);
    
}
