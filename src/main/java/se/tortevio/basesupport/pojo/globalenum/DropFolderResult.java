/*
 * Lists the outcomes recorded for one drop folder image file, and folds image API results into
 * them.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Outcome of handling one image file of the drop folder; written to the file's result file.
 */
public enum DropFolderResult {
	SUCCESS,
	ERROR_WRONG_FORMAT_NO_DIVIDER,
	ERROR_EMPTY_PART,
	ERROR_WRONG_FORMAT_NO_PAGE_OR_FORMAT,
	ERROR_WRONG_FORMAT_NO_PAGE_NO_NUMERIC,
	ERROR_WRONG_FORMAT_NO_OR_WRONG_ITEM_NAME_FORMAT,
	ERROR_UNABLE_TO_PARSE_HEX_FORMAT,
	ERROR_UNABLE_TO_HANDLE_FILE;

	/**
	 * A successful image API result is SUCCESS, any other result means the file could not be handled.
	 */
	public static DropFolderResult convertImageAPI(PostImageResult result) {
		// Every SUCCESS variant, including the pending and new-item ones, becomes SUCCESS, and
		// every error becomes ERROR_UNABLE_TO_HANDLE_FILE, so the error detail is lost. A null
		// result throws NullPointerException.
		return result.isSuccess() ? SUCCESS : ERROR_UNABLE_TO_HANDLE_FILE;
	}
}
