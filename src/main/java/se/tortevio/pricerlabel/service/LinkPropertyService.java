package se.tortevio.pricerlabel.service;

import java.util.Collection;
import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.LinkEntity;

/**
 * Reads the links of a label and updates their string key-value properties, either per label or
 * per label and item.
 */
public interface LinkPropertyService
{
	/**
	 * Returns a collection of all links for the <code>pEslBarcode</code> parameter.
	 * 
	 * @return A collection of all links for the <code>pEslBarcode</code> parameter.
	 */
	public Collection<LinkEntity> getLinksForLabel( ValidESLBarcode pEslBarcode );

	/**
	 * Updates the link properties of the given label.
	 */
	public void updateLinkProperties( ValidESLBarcode pEslBarcode, Map<String,String> pProperties );

	/**
	 * Updates the link properties of the given label and item.
	 */
	public void updateLinkProperties( ValidESLBarcode pEslBarcode, ValidItemId pItemid, Map<String,String> pProperties );
}
