/*
 * Lets callers read the item id of any command entry type.
 */
package se.tortevio.jpa.entity.backoffice;

/**
 * A back-office command entry that addresses an item by its id.
 */
public interface BackOfficeItemCommand {

    String getItemId();
}
