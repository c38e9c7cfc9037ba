/*
 * Outcomes of an image post; whether an outcome is a success depends on the constant's name.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Outcome of posting an image through the image API.
 */
public enum PostImageResult {
	SUCCESS, SUCCESS_NEW_ITEM_CREATED, SUCCESS_PENDING, SUCCESS_PENDING_NEW_ITEM_CREATED,
	ERROR_MISSING_IMAGE, ERROR_MISSING_ITEMID, ERROR_UPDATING_ITEM, ITEM_DOES_NOT_EXIST, NO_MATCHING_ITEM_PROPERTY,
	UNABLE_TO_WRITE_IMAGE_TO_DISK, UNSUPPORTED_IMAGE_TYPE;

	public boolean isSuccess() {
		// Any constant whose name starts with SUCCESS counts as a success, so renaming a constant
		// changes this answer.
		return name().startsWith("SUCCESS");
	}
}
