/*
 * Outcomes of adding a license: one success and four reasons for rejection.
 */
package se.tortevio.license;

public enum LicenseAddResponse {
	SUCCESS,
	INVALID_LICENSE,
	DECRYPTION_ERROR,
	STORE_ID_DOES_NOT_MATCH,
	CHAIN_ID_DOES_NOT_MATCH
}
