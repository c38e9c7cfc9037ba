/*
 * Possible states of a checksum verification request, as clients ask for them.
 */
package se.tortevio.basesupport.pojo.general;

/**
 * State of a checksum verification request.
 */
public enum ChecksumState {
	UNKNOWN, PENDING, OK, NOT_OK, NO_SUCH_CHECKSUM_REQUEST, NO_IMAGE_PROVIDED_AND_NO_IMAGE_IN_CACHE;
}
