/*
 * Declares writing a pick list out to a file.
 */
package se.tortevio.esl.backoffice.picklist;

import se.tortevio.jpa.entity.backoffice.picklist.PickList;

public interface PickListOutputFileWriter {

	void writeFile(PickList pickList);
}
