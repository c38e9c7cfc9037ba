/*
 * Result codes reported after an attempt to update or remove an item property.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Outcome of saving item properties.
 */
public enum ItemPropertyResponse {
	UPDATED_SUCCESSFULLY, REMOVED_SUCCESSULLY, PROPERTY_NOT_FOUND, ILLEGAL_TO_REMOVE_SYSTEM_DEFAULT_PROPERTY,
	ERROR_TRYING_TO_REMOVE_ITEM_PROPERTY_IN_USE, INTERNAL_ERROR;
}
