/*
 * Lets callers read the barcode of any command entry type.
 */
package se.tortevio.jpa.entity.backoffice;

/**
 * A back-office command entry that addresses an ESL by its barcode.
 */
public interface BackOfficeEslCommand {

    String getBarcode();
}
