/*
 * Declares parsing of a pick list data file for an order number and pickup time into a back-office
 * command, with failures reported as PfiException.
 */
package se.tortevio.esl.backoffice.picklist;

import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface PickListDataFileParser {

	void parseFile(String dataPath, String orderNumber, String pickUpTime, BackOfficeCommand backofficeUpdate) throws PfiException;
}
