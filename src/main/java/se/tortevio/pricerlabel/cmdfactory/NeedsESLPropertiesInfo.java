package se.tortevio.pricerlabel.cmdfactory;

import se.tortevio.eslconfig.ESLProperties;

/**
 * Marks a command that receives this label's stored properties. inject fails for a null or
 * broadcast barcode.
 */
public interface NeedsESLPropertiesInfo {

    /**
     * Sets the ESL Properties needed by this command. </br>
     * 
     * @param properties the relevant ESL properties for this ESL
     */
    void setEslProperties(ESLProperties properties);

}
