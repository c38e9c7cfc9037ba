/*
 * Result values for an LED flash request: SUCCESS, UNKNOWN, or one of four error reasons.
 */
package se.tortevio.basesupport.pojo.globalenum;

public enum FlashLedResult {
	UNKNOWN,ERROR_NOT_LINKED,ERROR_FLASH_NOT_SUPPORTED_BY_ESL,ERROR_INVALID_BARCODE,ERROR_UNKNOWN_DEVICE_TYPE,SUCCESS;
}
