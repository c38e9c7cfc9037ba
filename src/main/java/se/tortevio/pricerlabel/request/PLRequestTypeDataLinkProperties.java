/*
 * Carries a list of link properties and the item they belong to; connection handling does nothing.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;

@Data
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataLinkProperties extends PLRequestTypeDataNoOp {

	private final List<PropertyValue> linkProperties;
	private final ValidItemId validItemId;

	/**
	 * These names must match the field names for constructor-based property binding.
	 */
	@ConstructorProperties({ "linkProperties", "validItemId" })
	public PLRequestTypeDataLinkProperties(List<PropertyValue> linkProperties, ValidItemId validItemId) {
		this.linkProperties = linkProperties;
		this.validItemId = validItemId;
	}
}
