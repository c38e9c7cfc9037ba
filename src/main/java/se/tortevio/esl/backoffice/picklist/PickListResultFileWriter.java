/*
 * Declares writing the result file for a back-office command to the given path.
 */
package se.tortevio.esl.backoffice.picklist;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface PickListResultFileWriter {

	void writeResultFile(String resultFilePath, BackOfficeCommand backOfficeCommand);
}
